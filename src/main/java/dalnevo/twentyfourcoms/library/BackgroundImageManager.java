package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.util.Log;

public class BackgroundImageManager {
	
	/**
	 * Sets the background image color for a group by group ID  
	 * @param context App context
	 * @param groupID ID of the group
	 * @return
	 */
	public static int setBackgroundImageColorForGroup(Context context, int groupID){
		// Gives the group the first no-image palette color that no group uses yet, stores it and
		// returns it. Returns 0 when every color is taken or any step throws.
		int backgroundColor = 0;
		
		try {
			int[] backgroundColors = context.getResources().getIntArray(R.array.array_backgroundcolorsnoimage);
			TwentyFourDataSource dataSource = TwentyFourDataSource.getInstance(context);
			
			for(int i = 0; i < backgroundColors.length; i++){
				if(!dataSource.isGroupBackgroundColorInUse(backgroundColors[i])){
					backgroundColor = backgroundColors[i];
					dataSource.setGroupBackgroundColor(groupID, backgroundColor);
					break;
				}
			}
			
		} catch (Exception e) {
			Log.e(BackgroundImageManager.class.getSimpleName(), e.toString());
			backgroundColor = 0;
		}
		
		return backgroundColor;
	}
	
	/**
	 * Sets the background image color for a category by category ID
	 * @param context
	 * @param categoryID
	 * @return
	 */
	static int setBackgroundImageColorForCategory(Context context, int categoryID){
		// Same as for groups, but checks only colors used by categories. Errors are not logged,
		// and 0 is returned.
		int backgroundColor = 0;
		
		try {
			int[] backgroundColors = context.getResources().getIntArray(R.array.array_backgroundcolorsnoimage);
			TwentyFourDataSource dataSource = TwentyFourDataSource.getInstance(context);
			
			for(int i = 0; i < backgroundColors.length; i++){
				if(!dataSource.isCategoryBackgroundColorInUse(backgroundColors[i])){
					backgroundColor = backgroundColors[i];
					dataSource.setCategoryBackgroundColor(categoryID, backgroundColor);
					break;
				}
			}
		} catch (Exception e) {
			backgroundColor = 0;
		}
		
		return backgroundColor;
	}
}
