package dorlaren.megabus.mobile.fragment;

/**
 * Callback asking the implementer to bring back the fragment that the map swapped out.
 */
public interface SwappedFragmentListener {
    void fragmentSwappedBackIn();
}
