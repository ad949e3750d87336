package it.upmap.upmap.ui.components.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import it.upmap.upmap.ui.fragments.help.HelpStepFragment;

/**
 * Pages the help steps as fragments, and its state-saving base class can destroy pages that are
 * off screen.
 */
public class HelpStepsAdapter extends FragmentStatePagerAdapter
{


    public HelpStepsAdapter(FragmentManager fm)
    {
        super(fm);
    }




    //this sets which fragment to display when swiping in the ViewPager
    @Override
    public Fragment getItem(int position)
    {
        return (HelpStepFragment.newInstance(position));
    }

    //return the amount of views in the ViewPager
    @Override
    public int getCount() {
        // Fixed page count, so positions 0 to 3 are passed to HelpStepFragment.newInstance.
        return 4;
    }

}
