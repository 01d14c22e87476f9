/*
 * Covers two ways of reaching posts besides the main list: the favourites page from the More menu,
 * and a group's category list from the Groups tab. Both find the fragment now visible with shown,
 * wait for a row in its RecyclerView, and open the post from it to check what PostActivity shows.
 */
package dalnevo.twentyfourcoms.posts;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.PostActivity;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.fragments.CategoryPostOverviewFragment;
import dalnevo.twentyfourcoms.library.fragments.FavoriteFragment;
import dalnevo.twentyfourcoms.library.fragments.GroupFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * My favourite posts, and a group's posts by category.
 */
public class FavoritesAndCategoriesTest extends PostsTestBase {

    /**
     * Polls until a visible fragment of the type exists, then scans again to return it, because
     * the waitFor condition only yields true or false. Returns the first match in the fragment
     * manager's order, or null if the second scan finds none.
     */
    private static <T> T shown(MainActivity main, Class<T> type) throws Exception {
        waitFor(type.getSimpleName(), () -> {
            for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.isVisible())
                    return true;
            return false;
        });
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isVisible())
                return type.cast(f);
        return null;
    }

    @Test
    public void viewMyFavouritePosts() throws Exception {
        MainActivity main = startLoggedIn(ADMIN, ADMIN_PASSWORD);
        // Marking the post a favourite from its row in the main list is what puts it on the
        // favourites page.
        click(waitForRow(openPosts(main), "Streetlight broken").findViewById(R.id.imageViewFavorite));
        waitForToast(R.string.message_subscribereport_success);

        openMore(main, R.string.navigation_favorites);
        FavoriteFragment favorites = shown(main, FavoriteFragment.class);
        RecyclerView list = (RecyclerView) favorites.getView().findViewById(R.id.recyclerViewPosts);
        click(waitForRow(list, "Streetlight broken"));
        // The page must hold only the post that was just marked.
        assertEquals(1, list.getAdapter().getItemCount());
        PostActivity post = follow(main, PostActivity.class);
        assertEquals("Streetlight broken", text(post, R.id.textViewTitle));
    }

    @Test
    public void browseGroupPostsByCategory() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        openTab(main, R.string.navigation_groups);
        RecyclerView groups = (RecyclerView) navigation(main).getView().findViewById(R.id.recyclerViewGroups);
        // The user belongs to a single group here, so the list settles at one row.
        waitFor("my group", () -> groups.getChildCount() == 1);
        click(groups.getChildAt(0));
        GroupFragment group = shown(main, GroupFragment.class);

        RecyclerView categories = (RecyclerView) group.getView().findViewById(R.id.recyclerViewCategories);
        // The Welcome row, a post without a category, shows that the list has loaded past its
        // category rows.
        waitFor("the categories and the posts without one", () -> row(categories, "Welcome") != null);
        View safety = null;
        // Only category rows have a description view. The row reading Safety is kept, the last one
        // if several match.
        for (int i = 0; i < categories.getChildCount(); i++)
            if (categories.getChildAt(i).findViewById(R.id.textViewDescription) != null
                    && "Safety".equals(text(categories.getChildAt(i), R.id.textViewDescription)))
                safety = categories.getChildAt(i);
        click(safety);

        CategoryPostOverviewFragment category = shown(main, CategoryPostOverviewFragment.class);
        RecyclerView posts = (RecyclerView) category.getView().findViewById(R.id.recyclerViewPosts);
        View patrol = waitForRow(posts, "Patrol schedule");
        // Welcome has no category, so it must not appear under Safety.
        assertNull(row(posts, "Welcome"));
        click(patrol);
        PostActivity post = follow(main, PostActivity.class);
        assertEquals("Patrols run every Friday evening from the community centre.", text(post, R.id.textViewMessage));
    }
}
