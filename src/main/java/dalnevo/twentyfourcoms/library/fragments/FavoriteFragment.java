package dalnevo.twentyfourcoms.library.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import dalnevo.twentyfourcoms.library.PostActivity;
import dalnevo.twentyfourcoms.library.PostOnlyAdapter;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.ServerRequestCallback;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.ToastWrapper;
import dalnevo.twentyfourcoms.library.TwentyFourDataSource;
import dalnevo.twentyfourcoms.library.model.Report;

/**
 * Handles states and events concerning the favorite reports
 */
public class FavoriteFragment extends Fragment
{
	// <editor-fold defaultstate="collapsed" desc="Constants"></editor-fold>

	private static final int OPEN_POST = 208; // Request code for opening the post activity

	// <editor-fold defaultstate="collapsed" desc="Constructor & Create"></editor-fold>

	/**
	 * Constructor
	 * @return Returns a new {@link FavoriteFragment}
	 */
	public static FavoriteFragment newInstance()
	{
		return new FavoriteFragment();
	}

	/**
	 * Called when the fragment is created
	 * @param savedInstanceState Contains saved activity state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without this the fragment is never offered toolbar clicks, so the Up arrow enabled in
		// initToolBar would do nothing here.
		setHasOptionsMenu(true);

		// Get the instance of the data source
		mDataSource = TwentyFourDataSource.getInstance(getActivity());
	}

	/**
	 * Called when the layout must be created
	 * @param inflater Inflates the layout
	 * @param container Holds the layout
	 * @param savedInstanceState Contains saved activity state
	 * @return Returns the fragment's layout
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout
		View v = inflater.inflate(R.layout.fragment_favoritepostoverview, container, false);

		// Store references to the view's children
		mLayout = (RelativeLayout) v;
		mListViewReports = (RecyclerView) v.findViewById(R.id.recyclerViewPosts);
		// A RecyclerView without a layout manager lays out no items.
		mListViewReports.setLayoutManager(new LinearLayoutManager(getActivity()));
		mToolBar = (Toolbar) v.findViewById(R.id.toolbar);

		return v;
	}

	/**
	 * Called after the layout has been created
	 * @param view Contains the fragment's layout
	 * @param savedInstanceState Contains saved activity state
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// Call parent method
		super.onViewCreated(view, savedInstanceState);

		// Initialize the toolbar and display the reports
		initToolBar();
		// This runs here because it needs mListViewReports from onCreateView and mDataSource from
		// onCreate.
		displayReports();
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="OnEvent"></editor-fold>

	/**
	 * Called when a toolbar item is clicked
	 * @param item Selected item
	 * @return Returns the result of the parent method
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			// This is the Up arrow enabled in initToolBar.
			case android.R.id.home:
				// Go back to the previous screen
				getActivity().onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called when the activity is paused
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		// The comment dialog forces the soft keyboard visible, so it is hidden when the screen is
		// left.
		hideKeyboard();
	}

	/**
	 * Called when the activity is resumed
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Receives the {@link PostActivity} return
	 * @param requestCode Origin code of the activity
	 * @param resultCode Result code of the activity
	 * @param data Result values
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Call parent method
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode)
		{
			// OPEN_POST only comes from startPostActivity. Other request codes are ignored.
			case OPEN_POST:
				if // If the opening of a post was successful
				(resultCode == Activity.RESULT_OK)
				{
					// data may be null; parsePostActivityResult checks for that.
					parsePostActivityResult(data);
				}
				break;
		}
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Results"></editor-fold>

	/**
	 * Parses the result values of {@link PostActivity}
	 * @param data Result values
	 */
	private void parsePostActivityResult(Intent data)
	{
		// RESULT_OK may still arrive without an Intent.
		if // If there are results
		(data != null)
		{
			// Try to get the ID of the specified report
			int postID = data.getIntExtra(PostActivity.FLAG_POST_ID, 0);
			// getIntExtra falls back to 0, so a missing ID is rejected by postID > 0. Both an ID
			// and the changed flag are needed before anything is redrawn.
			if // If there is a valid report ID and the report has changed
			(
				postID > 0 &&
				data.getBooleanExtra(PostActivity.FLAG_POST_CHANGED, false)
			)
			{
				// Update the report
				updatePostView(postID);
			}
		}
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="General"></editor-fold>

	/**
	 * Updates a report view item and {@link PostOnlyAdapter}
	 * @param postID ID of the report to update
	 */
	private void updatePostView(int postID)
	{
		// The adapter is null until displayReports has run in onViewCreated.
		if (mPostAdapter != null && postID > 0)
		{
			// Items are looked up by report ID, not by adapter position.
			mPostAdapter.notifyItemUpdated(postID);
		}
	}

	/**
	 * Initializes the toolbar
	 * - Sets the toolbar as the action bar
	 * - Enables a Back arrow
	 */
	private void initToolBar()
	{
		try // Prevents crashes from throwing the application
		{
			// The cast throws if the host is not an AppCompatActivity. The exception is logged and
			// the toolbar is left unset.
			AppCompatActivity activity = (AppCompatActivity) getActivity();
			// This must come before getSupportActionBar so that it returns the bar backed by
			// mToolBar.
			activity.setSupportActionBar(mToolBar);
			ActionBar actionBar = activity.getSupportActionBar();

			if // If the toolbar exists
			(actionBar != null)
			{
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
		catch(Exception e) // Display error message
		{
			Log.e(FavoriteFragment.class.getSimpleName(), e.toString());
		}
	}

	/**
	 * Hides the keyboard
	 */
	private void hideKeyboard()
	{
		// Get the current view that has focus
		View view = getActivity().getCurrentFocus();

		// getCurrentFocus returns null when nothing has focus, and there is then no window token
		// to hide from.
		if // If there is a focused view
		(view != null)
		{
			// Hide the keyboard
			InputMethodManager inputManager =
					(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// HIDE_NOT_ALWAYS leaves a keyboard the user explicitly forced open.
			inputManager.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Rating View"></editor-fold>

	/**
	 * Removes the rating view, if it exists
	 */
	private void removeRatingView()
	{
		try // Prevents crashes from throwing the application
		{
			if // If the rating view exists
			(mRatingView != null)
			{
				// Remove it
				mLayout.removeView(mRatingView);
				// Clearing the reference is what lets displayRatingView inflate a fresh overlay
				// next time; a stale reference would block every later rating.
				mRatingView = null;
			}
		}
		catch(Exception e) // Display error message
		{
			Log.e(FavoriteFragment.class.getSimpleName(), e.toString());
		}
	}

	/**
	 * Displays the rating view, if it is not already present
	 * @param report Report that should receive the given rating
	 */
	private void displayRatingView(final Report report)
	{
		try // Prevents crashes from throwing the application
		{
			// Only one overlay exists at a time. A rate tap while it is open is ignored, even for
			// a different report, until removeRatingView clears the reference.
			if // If the rating view doesn't exist yet
			(mRatingView == null)
			{
				// Inflate the rating view and store a reference to it
				mRatingView =
					LayoutInflater.from(getActivity()).inflate(R.layout.overlay_rating, mLayout, false);

				// Get the rating bar
				RatingBar ratingBar = (RatingBar) mRatingView.findViewById(R.id.ratingBar);

				// Set the current rating of the report
				ratingBar.setRating(report.mYourRating);
				// The listener is attached after setRating, so showing the report's current rating
				// does not send a request.
				ratingBar.setOnRatingBarChangeListener(
					new RatingBar.OnRatingBarChangeListener()
					{
						/**
						 * Called when the user rates a report
						 * @param ratingBar Reference to the rating bar
						 * @param v New rating value
						 * @param b True if the rating is done by a user
						 */
						@Override
						public void onRatingChanged(RatingBar ratingBar, float v, boolean b)
						{
							// A request is sent on every change of the bar, and v is passed as the
							// new rating.
							report.rate(getContext(), SessionManager.getAuthKey(getContext()),
								new ServerRequestCallback()
								{
									/**
									 * Called when a rating for the report has been delivered to the server
									 * @param errorCode 0, if everything was successful
									 */
									@Override
									public void finished(int errorCode)
									{
										// On failure the overlay stays open with the chosen rating
										// so the user can try again.
										if // If the rating has been placed without issues
										(errorCode == 0)
										{
											// Update and close the rating view
											updatePostView(report.mReportID);
											// The item is refreshed before the overlay is removed.
											removeRatingView();
											ToastWrapper.displayMessage(getActivity(),
												R.string.message_rating_success, Toast.LENGTH_SHORT);
										}
										else // If it has failed
										{
											// Display an error message
											ToastWrapper.displayMessage(getActivity(),
												R.string.message_rating_fail, Toast.LENGTH_LONG);
										}
									}
								}, v);
						}
					});

				// Set up the close button
				mRatingView.findViewById(R.id.imageViewClose).setOnClickListener
				(
					new View.OnClickListener()
					{
						/**
						 * Called when the user clicks the close button
						 * @param view Reference to the close button
						 */
						@Override
						public void onClick(View view)
						{
							// Remove the rating view
							removeRatingView();
						}
					}
				);

				// Add the view
				mLayout.addView(mRatingView);
			}
		}
		catch(Exception e) // Display error message
		{
			Log.e(FavoriteFragment.class.getSimpleName(), e.toString());
		}
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Display Post"></editor-fold>

	/**
	 * Starts the {@link PostActivity} to display the post
	 * @param post Post to display
	 */
	private void startPostActivity(Report post)
	{
		// Contact the Post Activity for the result
		Intent intent = new Intent(getActivity(), PostActivity.class);
		// Only the ID is sent. The same FLAG_POST_ID key is read back in parsePostActivityResult.
		intent.putExtra(PostActivity.FLAG_POST_ID, post.mReportID);
		// The fragment's own startActivityForResult routes the result back to this fragment's
		// onActivityResult.
		startActivityForResult(intent, OPEN_POST);
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Display Posts"></editor-fold>

	/**
	 * Displays all the favorited posts from the user
	 */
	private void displayReports()
	{
		// View the post
		mPostAdapter = new PostOnlyAdapter(mListViewReports,
				new PostOnlyAdapter.PostOnlyAdapterListener()
				{
					/**
					 * Called when a report is favorited or unfavorited
					 * @param report Report to favorite or unfavorite
					 * @param favorite Whether the user should subscribe to the report
					 */
					@Override
					public void favorite(final Report report, final boolean favorite)
					{
						// Favorite or unfavorite the report
						report.subscribe(getContext(), SessionManager.getAuthKey(getContext()), favorite,
								new ServerRequestCallback()
								{
									/**
									 * Called when the server delivers a reply
									 * @param errorCode 0 if there were no errors
									 */
									@Override
									public void finished(int errorCode)
									{
										if (errorCode == 0)
										{
											if (favorite)
											{
												ToastWrapper.displayMessage(getActivity(),
														R.string.message_subscribereport_success, Toast.LENGTH_SHORT);
											}
											else
											{
												ToastWrapper.displayMessage(getActivity(),
														R.string.message_unsubscribereport_success, Toast.LENGTH_SHORT);
											}
										}
										else
										{
											if (favorite)
											{
												ToastWrapper.displayMessage(getActivity(),
														R.string.message_subscribereport_fail, Toast.LENGTH_LONG);
											}
											else
											{
												ToastWrapper.displayMessage(getActivity(),
														R.string.message_unsubscribereport_fail, Toast.LENGTH_LONG);
											}
										}
										// The item is redrawn after success and after failure, so
										// it shows the report's state either way.
										updatePostView(report.mReportID);
									}
								});
					}

					/**
					 * Called when the user clicks on the like button of the post
					 * @param post Post that has been clicked
					 * @param like If the report should be liked or not
					 */
					@Override
					public void like(final Report post, final boolean like)
					{
						// Send the reaction to the server
						post.like(getContext(), SessionManager.getAuthKey(getContext()), like,
								new ServerRequestCallback()
								{
									@Override
									public void finished(int errorCode)
									{
										if (errorCode == 0)
										{
											if (like)
											{
												ToastWrapper.displayMessage(getActivity(),
														R.string.message_likereport_success, Toast.LENGTH_SHORT);
											}
											else
											{
												ToastWrapper.displayMessage(getActivity(),
														R.string.message_dislikereport_success, Toast.LENGTH_SHORT);
											}
										}
										else
										{
											if (like)
											{
												ToastWrapper.displayMessage(getActivity(),
														R.string.message_likereport_fail, Toast.LENGTH_LONG);
											}
											else
											{
												ToastWrapper.displayMessage(getActivity(),
														R.string.message_dislikereport_fail, Toast.LENGTH_LONG);
											}
										}
										// The item is redrawn after success and after failure, so
										// it shows the report's state either way.
										updatePostView(post.mReportID);
									}
								});
					}

					/**
					 * Called when the user clicks on the comment button of the post
					 * @param post Post that has received the comment
					 */
					@Override
					public void comment(final Report post)
					{
						displayCreateCommentDialog(post);
					}

					/**
					 * Called when the user clicks on the rate button of the post
					 * @param post Post that has been clicked
					 */
					@Override
					public void rate(final Report post)
					{
						displayRatingView(post);
					}

					/**
					 * Called when the user clicks on the body of the report
					 * @param post Report that has been clicked
					 */
					@Override
					public void onPostClick(Report post)
					{
						startPostActivity(post);
					}
				}, mDataSource.getReportsFavorited(), getActivity());
		// The adapter already holds the list; attaching it here makes the favorited reports
		// appear.
		mListViewReports.setAdapter(mPostAdapter);
	}

	/**
	 * Displays a dialog in which the user can write a comment
	 * @param report Report to add the comment to
	 */
	private void displayCreateCommentDialog(final Report report)
	{
		// Create the alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Setup the design of the alert dialog
		builder.setTitle(R.string.dialog_placecomment_title);
		// A null root is enough because setView hands the layout to the dialog, which supplies the
		// parent.
		View dialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_createcomment, null);
		final EditText editTextEmail = (EditText) dialogLayout.findViewById(R.id.editTextComment);
		final ProgressBar progressBar = (ProgressBar) dialogLayout.findViewById(R.id.progressBar);
		builder.setView(dialogLayout);

		// Setup the buttons of the alert dialog
		builder.setPositiveButton(R.string.button_placecomment, null);
		builder.setNegativeButton(R.string.button_cancel, null);

		// Create and show the alert dialog
		final AlertDialog commentDialog = builder.create();
		// The window exists only after create(). This opens the keyboard together with the dialog.
		commentDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// The positive button got a null listener in the builder and is wired here instead.
		// getButton only returns it once the dialog is shown. A listener set this way also keeps
		// the dialog open after a click, which the empty-input and failure paths rely on.
		commentDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			/**
			 * Called when the comment dialog is shown
			 * @param dialog Shown dialog
			 */
			@Override
			public void onShow(DialogInterface dialog)
			{
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
						new View.OnClickListener()
						{
							/**
							 * Called when the user clicks the create comment button
							 * @param v Clicked button
							 */
							@Override
							public void onClick(View v)
							{
								String email = editTextEmail.getText().toString();

								// Only an empty string is refused; whitespace-only text is sent.
								if // If there is a comment
								(email.isEmpty() == false)
								{
									// Disable the button to prevent double data-entry
									v.setEnabled(false);

									// Send the comment
									placeComment(commentDialog, progressBar, report, email);
								}
								else // If there is no comment
								{
									// The dialog stays open so the user can type a comment.
									ToastWrapper.displayMessage(getActivity(),
											R.string.message_placecomment_nocomment, Toast.LENGTH_LONG);
								}
							}
						});
			}
		});
		// runOnUiThread runs the show at once when already on the UI thread, and posts it
		// otherwise.
		getActivity().runOnUiThread(new Runnable()
		{
			/** Called when it's time for the run-able to be run */
			@Override
			public void run()
			{
				commentDialog.show();
			}
		});
	}

	/**
	 * Places a comment
	 * @param dialog Dialog in which the comment was written
	 * @param progressBar Progress bar to show while the comment is being placed
	 * @param report Report that should receive the comment
	 * @param comment Comment to add to the given report
	 */
	private void placeComment(final AlertDialog dialog, final ProgressBar progressBar,
							  final Report report, final String comment)
	{
		// The same input is checked again here. With no report or text, nothing is sent and the
		// progress bar is not shown.
		if // If there is a report and comment
		(
			report != null &&
			comment != null &&
			comment.isEmpty() == false
		)
		{
			if // If the progress bar exists
			(progressBar != null)
			{
				// Display it
				progressBar.setVisibility(View.VISIBLE);
			}

			// Place the comment
			report.placeComment(getContext(), SessionManager.getAuthKey(getContext()),
					new ServerRequestCallback()
					{
						/**
						 * Called when the server delivers its reply
						 * @param errorCode 0 if there were no errors
						 */
						@Override
						public void finished(int errorCode)
						{
							// The progress bar is hidden for both outcomes before anything else is
							// done.
							if // If the progress bar exists
							(progressBar != null)
							{
								// Hide it
								progressBar.setVisibility(View.GONE);
							}

							if // If the response was succesful
							(errorCode == 0)
							{
								// Display a success message and update the report
								ToastWrapper.displayMessage(getActivity(),
										R.string.message_placecomment_succes, Toast.LENGTH_SHORT);
								// The item is refreshed before the dialog is closed.
								updatePostView(report.mReportID);

								if // If there is a dialog
								(dialog != null)
								{
									// Close it
									dialog.dismiss();
								}
							}
							else // If it has failed
							{
								// The click handler disabled this button before sending, so it is
								// re-enabled here. The dialog stays open with the typed text for a
								// retry.
								if // If there is a dialog
								(dialog != null)
								{
									// Enable the Place button to allow the user to try again
									dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
								}

								// Display an error message
								ToastWrapper.displayMessage(getActivity(),
										R.string.message_placecomment_fail, Toast.LENGTH_LONG);
							}
						}
					}, 0, comment);
		}
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Members"></editor-fold>

	private RelativeLayout mLayout; // Holds all views

	private Toolbar mToolBar; // Contains options
	private RecyclerView mListViewReports; // Displays the reports
	/**
	 * Null until displayReports runs.
	 */
	private PostOnlyAdapter mPostAdapter; // Binds the data to the views corrosponding with it
	private TwentyFourDataSource mDataSource; // Handles data transactions from and to the database

	/**
	 * Non-null exactly while the overlay is attached to mLayout.
	 */
	private View mRatingView; // Overlay view that allows users to rate reports

	// </editor-fold>
}
