// Stand-in for Google Sign-In's account screen (Play services auth, not served here): a plain
// screen built in code. OK returns RESULT_OK with the typed e-mail in EXTRA_ACCOUNT_NAME;
// Cancel (or Back) returns RESULT_CANCELED. No server is contacted.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SignInStandInActivity extends Activity {

	/** Result extra: the account e-mail (String). */
	public static final String EXTRA_ACCOUNT_NAME = "com.google.android.gms.auth.api.signin.standin.ACCOUNT_NAME";
	/** Request extra: the requested scope URIs (String[]), shown to the user. */
	public static final String EXTRA_SCOPES = "com.google.android.gms.auth.api.signin.standin.SCOPES";

	private EditText emailField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);

		int pad = Math.round(16 * getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);

		TextView prompt = new TextView(this);
		prompt.setText("Sign in: enter the e-mail of your Google account.");
		root.addView(prompt);

		String[] scopes = getIntent().getStringArrayExtra(EXTRA_SCOPES);
		if (scopes != null && scopes.length > 0) {
			TextView access = new TextView(this);
			access.setText("Requested access:\n" + String.join("\n", scopes));
			root.addView(access);
		}

		emailField = new EditText(this);
		emailField.setSingleLine(true);
		emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailField.setHint("name@example.com");
		root.addView(emailField, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button cancel = new Button(this);
		cancel.setText("Cancel");
		cancel.setOnClickListener(v -> {
			setResult(RESULT_CANCELED);
			finish();
		});
		Button ok = new Button(this);
		ok.setText("OK");
		ok.setOnClickListener(v -> onOk());
		buttons.addView(cancel);
		buttons.addView(ok);
		root.addView(buttons);

		setContentView(root);
	}

	private void onOk() {
		String email = emailField.getText().toString().trim();
		if (email.isEmpty()) {
			emailField.setError("Enter an e-mail address");
			return;
		}
		GoogleSignIn.storeLastSignedIn(this, email);
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT_NAME, email));
		finish();
	}
}
