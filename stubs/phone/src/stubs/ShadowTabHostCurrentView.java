// Host-side fix for Robolectric's TabHost shadow, which lacks getCurrentTabView(): the current
// tab's view is the indicator view its spec was given.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

@Implements(TabHost.class)
public class ShadowTabHostCurrentView extends ShadowTabHost
{
	@Implementation
	protected View getCurrentTabView()
	{
		// Label-only tabs give null; Android builds them a view.
		return shadowOf(getCurrentTabSpec()).getIndicatorAsView();
	}
}
