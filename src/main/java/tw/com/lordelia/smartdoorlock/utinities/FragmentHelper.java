/*
 * Wraps a FragmentManager. Each method begins and commits its own transaction, so every call is a
 * separate, asynchronously run transaction. add and replace register a BaseFragment under its
 * getFragmentTag value and, when asked, put it on the back stack under that same name. This lets
 * findFragmentByTag and popBackStackImmediate(name) find it later. One of the four animation
 * constants picks the custom transition.
 */
package tw.com.lordelia.smartdoorlock.utinities;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.fragments.BaseFragment;

public final class FragmentHelper {
    /**
     * Animation selectors for add and replace. Any value that is not one of the three animated
     * constants leaves the transaction without custom animations.
     */
    public static final int NO_ANIMATION               = 0;
    public static final int FADE_IN_AND_OUT            = 1;
    public static final int HORIZONTAL_SLIDE_IN_AND_OUT = 2;
    public static final int VERTICAL_SLIDE_IN_AND_OUT   = 3;

    private final FragmentManager fragmentManager;

    public FragmentHelper(@NonNull FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * This must run before add or replace, because custom animations apply only to operations
     * added to the transaction after this call. The arguments are enter, exit, popEnter and
     * popExit.
     */
    private void setAnimation(@NonNull FragmentTransaction fragmentTransaction, int animation) {
        switch (animation) {
            case FADE_IN_AND_OUT:
                // Fade animates only the entering fragment and the one leaving on pop; the exit
                // and popEnter transitions use 0, which means none.
                fragmentTransaction.setCustomAnimations(R.anim.anim_alpha_in, 0,
                        0, R.anim.anim_alpha_out);
                break;

            case HORIZONTAL_SLIDE_IN_AND_OUT:
                fragmentTransaction.setCustomAnimations(R.anim.anim_translate_in,
                        R.anim.anim_alpha_out, R.anim.anim_alpha_in, R.anim.anim_translate_out);
                break;

            case VERTICAL_SLIDE_IN_AND_OUT:
                fragmentTransaction.setCustomAnimations(R.anim.anim_translate_top,
                        R.anim.anim_alpha_out, R.anim.anim_alpha_in, R.anim.anim_translate_bottom);
                break;
        }
    }

    // Add
    public void add
            (int container, @NonNull BaseFragment baseFragment, boolean addBack, int animation) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        setAnimation(fragmentTransaction, animation);
        // The tag registered here is the key that findFragmentByTag later uses.
        fragmentTransaction.add(container, baseFragment, baseFragment.getFragmentTag());
        if (addBack) {
            // The back stack entry name equals the tag, which is what
            // popBackStackImmediate(String) expects.
            fragmentTransaction.addToBackStack(baseFragment.getFragmentTag());
        }
        // commit only schedules the transaction. The fragment is not findable until the manager
        // runs it, and commit throws IllegalStateException once the activity state has been saved.
        fragmentTransaction.commit();
    }

    // Replace
    public void replace(int container, @NonNull BaseFragment baseFragment,
                        boolean addBack, int animation) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        setAnimation(fragmentTransaction, animation);
        // replace removes every fragment currently in the container before it adds this one.
        fragmentTransaction.replace(container,
                baseFragment, baseFragment.getFragmentTag());
        if (addBack) {
            fragmentTransaction.addToBackStack(baseFragment.getFragmentTag());
        }
        fragmentTransaction.commit();
    }

    // Show
    public void show(@NonNull Fragment fragment) {
        // show and hide only change view visibility; the fragment stays added and keeps its state.
        fragmentManager.beginTransaction().show(fragment).commit();
    }

    // Hide
    public void hide(@NonNull Fragment fragment) {
        fragmentManager.beginTransaction().hide(fragment).commit();
    }

    // Attach
    public void attach(@NonNull Fragment fragment) {
        // attach and detach rebuild or tear down the fragment's view while the fragment stays in
        // the manager.
        fragmentManager.beginTransaction().attach(fragment).commit();
    }

    // Detach
    public void detach(@NonNull Fragment fragment) {
        fragmentManager.beginTransaction().detach(fragment).commit();
    }

    // Remove
    public void remove(@NonNull Fragment fragment) {
        // remove drops the fragment from the manager. If it is on the back stack, popping can
        // bring it back.
        fragmentManager.beginTransaction().remove(fragment).commit();
    }

    // Find Fragment
    public Fragment findFragmentById(int id) {
        return fragmentManager.findFragmentById(id);
    }

    public Fragment findFragmentByTag(String tag) {
        return fragmentManager.findFragmentByTag(tag);
    }

    // Pop Back Stack
    public void popBackStackImmediate() {
        // Runs pending transactions and pops the top entry at once. The boolean result saying
        // whether anything was popped is discarded.
        fragmentManager.popBackStackImmediate();
    }

    public void popBackStackImmediate(String name) {
        // POP_BACK_STACK_INCLUSIVE also pops the entry with this name, not only the entries above
        // it.
        fragmentManager.popBackStackImmediate(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    // Get Back Stack Count
    public int getBackStackEntryCount() {
        return fragmentManager.getBackStackEntryCount();
    }
}
