// Stand-in for the Play Services SignInButton: a plain Button that says "Sign in" when no text is set.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {

	public SignInButton(Context context) {
		this(context, null);
	}

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText() == null || getText().length() == 0) setText("Sign in");
	}
}
