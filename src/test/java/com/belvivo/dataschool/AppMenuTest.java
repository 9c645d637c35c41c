/*
 * Robolectric tests that drive the "More" menu and the full app menu as a user would, through
 * helpers from AppTestBase. Each test signs in as teacher1 or teacher2, opens a menu and waits for
 * its data. It then taps, long-presses, types or changes settings, and checks which fragment takes
 * the content, what the grids and category strip show, and what lands under AppMenuViewData in
 * preferences. The private helpers find grid cells by name and bind RecyclerView rows into holders
 * by hand, so rows can be read and clicked whatever is laid out on screen.
 */
package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.data.MenuData;
import com.belvivo.dataschool.data.MenuItem2;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The "More" menu and the full app menu. */
public class AppMenuTest extends AppTestBase {

    // ---------------------------------------------------------------- the "More" menu

    @Test
    public void moreMenuShowsServerCategoriesAndOpensEntries() {
        MainActivity main = signIn("teacher2", "123456");
        Fragment more = openMenu(main, "MoreAppMenu");
        assertTrue(more instanceof MoreFragment);
        LinearLayout container = more.getView().findViewById(R.id.more_content_container);
        // The container is filled once the menu data has arrived, so titles are read only after
        // waitFor sees a child.
        waitFor("categories", () -> container.getChildCount() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++)
            titles.add(((TextView) container.getChildAt(i).findViewById(R.id.more_category_textView)).getText().toString());
        assertEquals(java.util.Arrays.asList("办公", "家校互动"), titles); // teacher2's nav menus, by category
        GridView office = container.getChildAt(0).findViewById(R.id.more_item_gridView);
        assertEquals(3, office.getAdapter().getCount()); // sign-in, leave, cloud documents
        tapMoreItem(container.getChildAt(1).findViewById(R.id.more_item_gridView), "校园新闻");
        assertTrue(content(main) instanceof NewsFragment);
        main.onBackPressed();
        idle();
        Fragment back = content(main);
        // Going back must restore the MoreFragment rather than build a different screen.
        assertTrue(back instanceof MoreFragment);
        LinearLayout again = back.getView().findViewById(R.id.more_content_container);
        assertEquals(2, again.getChildCount()); // from the cache, no new request
        tapMoreItem(again.getChildAt(1).findViewById(R.id.more_item_gridView), "学校主页");
        assertTrue(content(main) instanceof WebViewFragment);
        // A web-page entry opens WebViewFragment with its path joined to the test server's base
        // URL.
        assertEquals(server().getBaseUrl() + "/pages/school.html", content(main).getArguments().getString("url"));
    }

    /**
     * Finds the cell by MenuItem2 name, creates its view with getView so no layout pass is needed,
     * and clicks it with i as both position and id, then calls idle before the caller checks the
     * content. A missing name fails with AssertionError rather than passing without a tap.
     */
    private static void tapMoreItem(GridView grid, String name) {
        ListAdapter a = grid.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (name.equals(((MenuItem2) a.getItem(i)).getName())) {
                grid.performItemClick(a.getView(i, null, grid), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + name);
    }

    // ---------------------------------------------------------------- the full app menu

    private static FullAppMenuFragment openFullMenu(MainActivity main) {
        Fragment f = openMenu(main, "FullAppMenu");
        assertTrue(f instanceof FullAppMenuFragment);
        RecyclerView categories = f.getView().findViewById(R.id.category_recyclerView);
        // The full menu counts as ready once its category strip has items.
        waitFor("full menu", () -> categories.getAdapter().getItemCount() > 0);
        return (FullAppMenuFragment) f;
    }

    private static List<String> categoryNames(Fragment f) {
        RecyclerView strip = f.getView().findViewById(R.id.category_recyclerView);
        // The raw cast lets createViewHolder and bindViewHolder take a plain ViewHolder.
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) strip.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) {
            // Each label is bound into a fresh holder, so every category is read, not only those
            // on screen.
            RecyclerView.ViewHolder h = a.createViewHolder(strip, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            out.add(((TextView) h.itemView.findViewById(R.id.category_textView)).getText().toString());
        }
        return out;
    }

    /** The grid of one category row of the full menu, bound as the list binds it. */
    private static GridView row(Fragment f, int position) {
        RecyclerView list = f.getView().findViewById(R.id.menu_recyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // The holder the list already shows is used when there is one; otherwise the position is
        // bound into a new holder.
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        if (h == null) {
            h = a.createViewHolder(list, a.getItemViewType(position));
            a.bindViewHolder(h, position);
        }
        return h.itemView.findViewById(R.id.app_menu_item_gridView);
    }

    private static int indexOf(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (name.equals(((MenuData) grid.getAdapter().getItem(i)).getName())) return i;
        throw new AssertionError("no entry " + name);
    }

    private static void tap(GridView grid, String name) {
        int i = indexOf(grid, name);
        // Cells are matched by MenuData name; the click passes position i and id 0.
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, 0);
        idle();
    }

    @Test
    public void fullMenuShowsCategoriesOpensEntriesAndRemembersRecent() throws Exception {
        MainActivity main = signIn("teacher1", "123456");
        FullAppMenuFragment menu = openFullMenu(main);
        List<String> expected = new ArrayList<>(); // teacher1 holds every catalog entry; categories in catalog order
        // Categories are collected from the server catalog in first-seen order, skipping repeats:
        // menus with categories X, Y, X give [X, Y].
        for (java.util.Map<String, Object> m : server().all("menus", null, null))
            if (!expected.contains(String.valueOf(m.get("MenuCategory")))) expected.add(String.valueOf(m.get("MenuCategory")));
        assertEquals(expected, categoryNames(menu));
        GridView first = row(menu, 0);
        assertEquals(6, first.getAdapter().getCount()); // collapsed: two rows of three
        tap(first, "家庭作业");
        assertTrue(content(main) instanceof HomeworkListFragment);
        // Opening an entry puts it at the front of RecentMenuList inside the AppMenuViewData JSON
        // in preferences.
        JSONObject saved = new JSONObject(prefs().getString("AppMenuViewData", ""));
        assertEquals("家庭作业", saved.getJSONArray("RecentMenuList").getJSONObject(0).getString("MenuName"));
        main.onBackPressed();
        idle();
        Fragment back = content(main);
        assertTrue(back instanceof FullAppMenuFragment);
        // On return the first category is the recent list, and its first entry is the one just
        // opened.
        assertEquals(main.getString(R.string.recent_used), categoryNames(back).get(0));
        assertEquals("家庭作业", ((MenuData) row(back, 0).getAdapter().getItem(0)).getName());
    }

    @Test
    public void moreButtonExpandsACategory() {
        MainActivity main = signIn("teacher1", "123456");
        FullAppMenuFragment menu = openFullMenu(main);
        RecyclerView list = menu.getView().findViewById(R.id.menu_recyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(0));
        a.bindViewHolder(h, 0);
        TextView more = h.itemView.findViewById(R.id.more_textView);
        assertEquals(main.getString(R.string.more), more.getText().toString());
        more.performClick();
        // The holder was made by hand, so it is rebound to pick up the toggled state; the button
        // then reads collapse and the grid holds the whole category.
        a.bindViewHolder(h, 0);
        assertEquals(main.getString(R.string.collapse), more.getText().toString());
        int all = server().all("menus", "MenuCategory", "家校互动").size(); // teacher1 holds every catalog entry
        // More than six entries are needed, or expanding would not change the count from the
        // collapsed two rows of three.
        assertTrue(all > 6);
        assertEquals(all, ((GridView) h.itemView.findViewById(R.id.app_menu_item_gridView)).getAdapter().getCount());
    }

    @Test
    public void searchByPinyinAndNameAndClear() {
        MainActivity main = signIn("teacher1", "123456");
        FullAppMenuFragment menu = openFullMenu(main);
        View page = menu.getView();
        EditText box = page.findViewById(R.id.search_editText);
        GridView results = page.findViewById(R.id.search_gridView);
        box.setText("bjtz"); // B-an J-i T-ong Z-hi
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.menu_recyclerView).getVisibility());
        // Initials match exactly one entry, and the results grid replaces the category list.
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("班级通知", ((MenuData) results.getAdapter().getItem(0)).getName());
        box.setText("通知");
        List<String> found = new ArrayList<>();
        for (int i = 0; i < results.getAdapter().getCount(); i++) found.add(((MenuData) results.getAdapter().getItem(i)).getName());
        // Typing Chinese text matches names containing it, listed in this order.
        assertEquals(java.util.Arrays.asList("班级通知", "发布通知"), found);
        box.setText("qqqq");
        // Text with no match shows the empty-state container.
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_data_container).getVisibility());
        page.findViewById(R.id.cancel_imageView).performClick();
        // The clear button empties the box, hides both the results and the empty state, and
        // restores the category list.
        assertEquals("", box.getText().toString());
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.menu_recyclerView).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.no_data_container).getVisibility());
        // Upper-case initials still match, and the first result opens homework.
        box.setText("JTZY");
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        idle();
        assertTrue(content(main) instanceof HomeworkListFragment);
    }

    @Test
    public void layoutSettingsChooseViewAndColumns() throws Exception {
        MainActivity main = signIn("teacher1", "123456");
        FullAppMenuFragment menu = openFullMenu(main);
        menu.getView().findViewById(R.id.title_right_image_btn).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        RadioGroup views = d.findViewById(R.id.mode_radioGroup);
        assertEquals(2, views.getChildCount()); // "All" and "Common"
        views.check(1);
        ((RadioGroup) d.findViewById(R.id.row_radioGroup)).check(R.id.row_four);
        d.findViewById(R.id.close_textView).performClick();
        // Advances the main looper clock by 300 ms, running anything posted within that time,
        // before the saved settings are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        JSONObject saved = new JSONObject(prefs().getString("AppMenuViewData", ""));
        assertEquals(1, saved.getInt("SelectedIndex"));
        assertEquals(4, saved.getInt("SelectedRow"));
        // The chosen four columns reach the first category grid.
        assertEquals(4, row(menu, 0).getNumColumns());
    }

    @Test
    public void dictionaryEntryOpensItsSubMenu() {
        MainActivity main = signIn("teacher1", "123456");
        FullAppMenuFragment menu = openFullMenu(main);
        List<String> names = categoryNames(menu);
        RecyclerView list = menu.getView().findViewById(R.id.menu_recyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // The category's index in the strip is used as its position in the menu list, so both are
        // taken to share one order.
        RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(names.indexOf("办公")));
        a.bindViewHolder(h, names.indexOf("办公"));
        h.itemView.findViewById(R.id.more_textView).performClick(); // the group is past the first two rows
        a.bindViewHolder(h, names.indexOf("办公"));
        tap(h.itemView.findViewById(R.id.app_menu_item_gridView), "办公应用");
        Fragment sub = content(main);
        assertTrue(String.valueOf(sub), sub instanceof FullAppMenuCategoryFragment);
        GridView children = sub.getView().findViewById(R.id.app_menu_gridView);
        // The entry opens a sub-menu page with four child entries rather than a screen of its own.
        assertEquals(4, children.getAdapter().getCount());
        tap(children, "云文档");
        assertTrue(content(main) instanceof CloudDocFragment);
    }

    @Test
    public void longPressShowsDescriptionAndDetailPage() {
        MainActivity main = signIn("teacher1", "123456");
        FullAppMenuFragment menu = openFullMenu(main);
        GridView first = row(menu, 0);
        int i = indexOf(first, "班级相册");
        // The long-click listener is called directly with a freshly made cell view, as a long
        // press on that cell would.
        first.getOnItemLongClickListener().onItemLongClick(first, first.getAdapter().getView(i, null, first), i, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("班级相册", ((TextView) d.findViewById(R.id.item_title_textView)).getText().toString());
        assertEquals("班级照片", ((TextView) d.findViewById(R.id.description_textView)).getText().toString());
        d.findViewById(R.id.detail_textView).performClick();
        idle();
        Fragment page = content(main);
        assertTrue(page instanceof WebViewFragment);
        // The detail link opens WebViewFragment at a page path on the test server.
        assertEquals(server().getBaseUrl() + "/pages/menu-M-Album.html", page.getArguments().getString("url"));
    }
}
