/*
 * Single no-argument callback asking the implementer to show the swapped-out fragment.
 */
package dorlaren.megabus.mobile;

public interface SwappableFragmentListener
{
  void showSwappedOutFragment();
}
