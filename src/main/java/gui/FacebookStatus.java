/*
 * Shows a slide-up window with Facebook's login button and a close control that hides it. The
 * button is handed to FacebookManager when listeners are attached. open() does nothing while the
 * existing window is visible; otherwise it builds and inflates a new window each time.
 */
package gui;

import android.view.View;

import com.facebook.widget.LoginButton;
import com.sparklingsociety.cigbasis.R;

import managers.FacebookManager;
import managers.WindowManager;

/**
 * Asks a player who is not logged in to Facebook to log in, with Facebook's login button.
 */
public class FacebookStatus extends Window {

	private static FacebookStatus instance;

	private LoginButton login;
	private View close;

	private FacebookStatus() {
		super(R.layout.facebook_status, AnimationStart.FROM_BOTTOM, AnimationEnd.TO_BOTTOM, false);
	}

	public static void open() {
		if (instance != null && WindowManager.isVisible(FacebookStatus.class.getName()))
			return;
		instance = new FacebookStatus();
		instance.inflate();
		instance.show();
	}

	@Override
	public void getElements() {
		login = (LoginButton) getView().findViewById(R.id.facebook_status_login);
		close = getView().findViewById(R.id.facebook_status_close);
	}

	@Override
	public void addListeners() {
		// The login button gets no listener here; FacebookManager receives the button instead.
		FacebookManager.setLoginButton(login);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasFocus())
					hide();
			}
		});
	}
}
