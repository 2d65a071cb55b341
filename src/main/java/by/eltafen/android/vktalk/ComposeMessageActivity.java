/*
 * Hosts a single ComposeFragment for writing a new message and gives it the first say on the back
 * button. The fragment is added under COMPOSE_TAG, which onBackPressed uses to find it again. If
 * the fragment is absent or its onBackHandled returns false, the default back handling runs.
 */
package by.eltafen.android.vktalk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import by.eltafen.android.vktalk.fragments.ComposeFragment;

public class ComposeMessageActivity extends XActivity {
	
	private static final String COMPOSE_TAG = "compose_tag";	
	
	public static String INTENT_RESULT = "dialog_result";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.pull_in_from_right,R.anim.push_out_to_left);
		setContentView(R.layout.fragment_layout);
		((TextView)findViewById(R.id.abTitle)).setText(R.string.new_message);
		
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.container, new ComposeFragment(), COMPOSE_TAG);
			fragmentTransaction.commit();
		}
	    
	}
	
	@Override
	protected void onPause() {
		// The reverse slide is set here so it plays whenever this screen leaves the foreground.
		overridePendingTransition(R.anim.pull_in_from_left,R.anim.push_out_to_right);
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment composeFragmet = fm.findFragmentByTag(COMPOSE_TAG);
		if (composeFragmet==null || !((ComposeFragment)composeFragmet).onBackHandled()) {
			super.onBackPressed();
		}
		
	}

}
