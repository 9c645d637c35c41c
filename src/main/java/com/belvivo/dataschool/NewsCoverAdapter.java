/*
 * Pages a caller-supplied list of prebuilt views through a ViewPager. It attaches and detaches the
 * list's own views instead of creating them. setItems swaps in a new list, clears the old one and
 * notifies the pager. getItemPosition reports any view no longer in the list as POSITION_NONE, so
 * the pager drops it on that notification.
 */
package com.belvivo.dataschool;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belvivo.dataschool.util.DsLog;

import java.util.ArrayList;

public class NewsCoverAdapter extends PagerAdapter
{
    private ArrayList<View>    items;

    public NewsCoverAdapter(ArrayList<View> list)
    {
        this.items = list;
    }

    public void    setItems(ArrayList<View> items)
    {
        ArrayList<View> oldItems = this.items;
        this.items = items;
        // The old list is emptied only when it is a different object, because clearing the same
        // instance would wipe the new items.
        if(null != oldItems && oldItems != items){
            oldItems.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // Each page is keyed by its view itself, which is what instantiateItem returns.
        return arg0 == arg1;
    }
    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }
    @Override
    public int getItemPosition(Object object) {
        int index = items == null ? -1 : items.indexOf(object);
        return index < 0 ? POSITION_NONE : index;
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A view can have only one parent, so it is detached from any ViewPager still holding it
        // before being added here. The index is taken modulo the list size.
        if(items.get(position % items.size()).getParent() != null)
        {
            ((ViewPager)items.get(position % items.size()).getParent()).removeView(items.get(position % items.size()));
        }
        ((ViewPager)container).addView(items.get(position % items.size()), 0);

        DsLog.logInfo("ds_NewsCoverAdapter", "position = "+position
                        +", mList.size() = "+items.size()
                        +", position % mList.size() = "+position%items.size()
        );
        return items.get(position % items.size());
    }

}
