package cz.ixnenia.android.hipmo.app.fragment;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.squareup.otto.Subscribe;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.MainActivity;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.hipmo.app.database.model.Device;
import cz.ixnenia.android.hipmo.app.database.model.DialpadDevice;
import cz.ixnenia.android.hipmo.app.database.model.ProxyDevice;
import cz.ixnenia.android.hipmo.app.database.model.UnknownDevice;
import cz.ixnenia.android.hipmo.app.interfaces.IBackPressButtonCallback;
import cz.ixnenia.android.hipmo.app.interfaces.ICallDurationChangeListener;
import cz.ixnenia.android.hipmo.app.otto.CallDuration;
import cz.ixnenia.android.hipmo.app.widget.CheckableImageView;
import cz.ixnenia.android.utils.Log;
import cz.ixnenia.android.utils.Time;
import cz.ixnenia.android.utils.Toast;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * Dial pad screen. Digits, the overlay and the error text all depend on one state: a registered
 * SIP proxy or a logged-in My2nManager.
 */
public class DialPadFragment
extends BaseFragment
implements IBackPressButtonCallback, ICallDurationChangeListener {
	
	/* UI elements */
	@InjectView(R.id.editTextNumber)
	EditText mEditTextNumber;
	
	@InjectView(R.id.delete)
	ImageButton mDelete;
	
	@InjectView(R.id.call)
	CheckableImageView mCallButton;
	
	@InjectView(R.id.side_dial_overlay)
	FrameLayout mOverlay;
	
	@InjectView(R.id.errorTextView)
	TextView mErrorTextView;
	
	@Override
	public void update(Bundle extras) {
		
	}
	
	private String mState = "";
	
	public static DialPadFragment newInstance() {
		return new DialPadFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_dial_pad, container, false);
		ButterKnife.inject(this, view);		
		// The 13-character limit is enforced in clickOnNumber; this length filter is set far above
		// it.
		mEditTextNumber.setFilters(new InputFilter[] { new InputFilter.LengthFilter(9000) });
		// TYPE_NULL keeps the soft keyboard from opening, so the field is filled only through the
		// pad buttons.
		mEditTextNumber.setInputType(InputType.TYPE_NULL);
		return view;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both checks run on first display so the error text and overlay match the current proxy
        // and login state.
        checkProxyRegistered();
        overlayHideShow();
    }
	
	/**
	 * Listen to numbers clicks on the dial pad
	 */
	@OnClick({R.id.number_star, R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4, R.id.number_5, R.id.number_6,
		R.id.number_7, R.id.number_8, R.id.number_9, R.id.number_0})
	public void clickOnNumber(ImageButton btn) {
		
		// A digit is added only below 13 characters, and only when the proxy is registered or when
		// logged in with the call button unchecked. Once the field holds 13 characters, further
		// presses are ignored.
		if (mEditTextNumber.getText().length() < Settings.DIALPAD_MAX_LENGTH 
				&& (App.get().getCallManager().getSipProxy().isRegistered() 
				|| (App.get().getMy2nManager().isLogged() && !mCallButton.isChecked()))) {
			// The button's tag holds the character to append; moving the selection keeps the
			// cursor after it.
			mEditTextNumber.setText(mEditTextNumber.getText() + btn.getTag().toString());
			mEditTextNumber.setSelection(mEditTextNumber.getText().length());
		}
	}
	
	/**
	 * Remove last character from the number edittext
	 */
	@OnClick(R.id.delete)
	public void clickDelete() {
		String t = mEditTextNumber.getText().toString();
		
		if (!t.isEmpty()) {
			mEditTextNumber.setText(t.substring(0,t.length()-1));
			mEditTextNumber.setSelection(mEditTextNumber.getText().length());
		}
	}
	
	/**
	 * Clear whole number from the number edittext
	 */
	@OnLongClick(R.id.delete)
	public boolean onLongClickDelete() {
		String t = mEditTextNumber.getText().toString();
		if (!t.isEmpty()) {
			mEditTextNumber.setText("");
		}
		// Returning true consumes the long press, so the plain click that deletes one character
		// does not also fire.
		return true;
	}
	
	/**
	 * Start call
	 * 1st step: create sip uri from the dialed number
	 * 2nd step: remove old dialpad devices and if current number is not present in my device list, save it as unknown device
	 * 3rd step: open video call fragment
	 */
	@OnClick(R.id.call)
	public void onCallClick() {
		// An empty number does nothing.
		if (mEditTextNumber.getText().length() > 0) {
			// The SIP line is built from the raw digits. The device lookup below matches the
			// digits, not this line.
			String finalSipUri = App.get().getSettings().getSipProxySettings().createSipLine(
					mEditTextNumber.getText().toString());
			
			//remove old dialpad devices if there are any
			new Delete().from(DialpadDevice.class).execute();
			
			/**
			 * Try to find current sip uri in list of my devices
			 */
			Device device = new Select()
	            .from(ProxyDevice.class)
	            .where("sipUri = ? OR sipUri LIKE ?", mEditTextNumber.getText().toString(), "%:" + mEditTextNumber.getText().toString() + "@%")
	            .executeSingle();
			
			/**
			 * If there is no device, then create a new one unknown
			 */
			if (device == null) {
				// The lookup matches a sipUri that is the number or whose user part is the number,
				// so dialing 12 does not match sip:5123@... Only an unmatched number is stored,
				// with the full SIP line as its URI.
				UnknownDevice unknownDevice = new UnknownDevice();
				unknownDevice.sipUri = finalSipUri;
				unknownDevice.save();
			} 
			
			//arguments for the call fragment
			Bundle args = new Bundle();
			// These keys are passed to the video call fragment; deviceId is added only when a
			// stored device matched.
			args.putBoolean("fromDialPad", true);
			args.putString("sipURI", finalSipUri);
			
			if (device != null) {
				//if device is present, then send deviceId over to call fragment
				args.putLong("deviceId", device.getId());
			}
			
			((MainActivity)getActivity()).selectFragment(TypeFragment.VIDEO_CALL, args);
		}
	}
	
	/**
	 * Update overlay and error text when proxy registration state changes
	 */
	@Subscribe
	public void onProxyStateChange(LinphoneCore.RegistrationState state) {
		overlayHideShow();
		checkProxyRegistered();
	}
	
	/**
	 * Hide or show overlay over frame layout
	 */
	private void overlayHideShow() {
		// Same condition as checkProxyRegistered: either registration or login hides the overlay.
		if (App.get().getCallManager().getSipProxy().isRegistered() 
        		|| App.get().getMy2nManager().isLogged()) {
			mOverlay.setVisibility(View.GONE);
		} else {
			mOverlay.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Terminate call from this fragment
	 */
	public void terminateCall() {
		// Unchecking lets clickOnNumber accept digits again in login-only mode. Clearing mState
		// stops the old duration from reappearing in the next call's title.
		mCallButton.setChecked(false);
		App.get().getCallManager().terminateAllCalls(true);
		mEditTextNumber.setText("");
		mState = "";
		reloadTitle();
	}

	/**
	 * React to call state changes
	 */
	@Subscribe
	public void callStateChange(LinphoneCall.State state) {
	    
		// Events are ignored while hidden. The fragment can stay on the bus while hidden when an
		// incoming invite is pending.
		if (!isHidden()) {
    		Log.d("CallVideoFragment receive mState change : " + state.toString() + " / " + state.value());
    		
    		switch (state.value()) {
        	// These state values only refresh the title.
        	case 2:
        	case 4:
        	case 6:
        		reloadTitle();
        		break;
        		
        	case 13:
        		terminateCall();
        		break;
        		
        	// The call is ended after the toast is shown.
        	case 12:
        		Toast toast = App.get().getToast();
        		toast.showToast(android.widget.Toast.makeText(getActivity(), R.string.device_not_found, android.widget.Toast.LENGTH_LONG));
        		terminateCall();
        		break;
        	}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the injected view fields (see reset in the injector).
		ButterKnife.reset(this);
	}

	@Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            onShow();
        } else {
            onHide(); 
            // Hiding always clears the typed number.
            mEditTextNumber.setText("");
        }
    }
	
	/**
     * Reload app title
     */
    private void reloadTitle() {
    	
    	// The title changes only while visible. During a call it reads number plus " | " plus the
    	// duration text; otherwise it shows the dial pad title.
    	if (!isHidden()) {
    		if (App.get().getCallManager().isIncalling()) {
    			((MainActivity)getActivity()).
    				setToolBarTitle(mEditTextNumber.getText().toString() + 
    						(mState != null && !mState.isEmpty() ? " | " + mState : ""));
    		} else {
    			((MainActivity)getActivity()).setToolBarTitle(getString(TypeFragment.DIAL_PAD.getTitleResourceId()));
    		}
    	}
    }
    
	/**
     * Listen for current call duration and show it in the title
     */
    @Override
    public void callDurationChange(CallDuration duration) {
        // A null or zero duration keeps the previous text.
        if (duration != null && duration.callDuration > 0) {
        	mState = getString(R.string.call_duration, Time.getDurationString(duration.callDuration));
            reloadTitle();
        }
    }
    
    private void onShow() {
    	App.get().getCallDurationService().registerListener(this);
        try {
            // Exceptions from registering are swallowed; onShow runs from both onResume and
            // onHiddenChanged, so it can register twice.
            App.get().getBusProvider().register(DialPadFragment.this);
        } catch (Exception ex) {
            //failed
        }
        
        reloadTitle();
        checkProxyRegistered();
        overlayHideShow();
    }
    
    private void onHide() {
    	try {
    		//if there is incoming call via eventbus set also to keep alive
            if (!App.get().getCallManager().isInComingInvitePending()) {
	    		// Listeners stay registered while an incoming invite is pending, so call events
	    		// still arrive.
	    		App.get().getBusProvider().unregister(this);
	            App.get().getCallDurationService().unregisterListener(this);
            }
        } catch (Exception ex) {
            // Unregistering an object that is not registered throws; here that is only logged.
            Log.v("OnHide: " + this.getClass().getName() + " was not registered to EventBus: " + ex.getMessage());
        }
    }

	/**
	 * Check proxy settings before showing this fragment
	 */
	private void checkProxyRegistered() {
		// The error text and the number field swap places, using the inverse of the overlay
		// condition.
		if (!App.get().getCallManager().getSipProxy().isRegistered() 
				&& !App.get().getMy2nManager().isLogged()) {
			mErrorTextView.setVisibility(View.VISIBLE);
			mEditTextNumber.setVisibility(View.GONE);
		} else {
			mErrorTextView.setVisibility(View.GONE);
			mEditTextNumber.setVisibility(View.VISIBLE);
		}
	}
    
	@Override
    public void onResume() {
    	super.onResume();
    	// Show and hide also run from onHiddenChanged, so each can run twice in a row.
    	onShow();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	onHide();
    }

	@Override
	public boolean onBackButtonPressed() {
		return false;
	}
	
}
