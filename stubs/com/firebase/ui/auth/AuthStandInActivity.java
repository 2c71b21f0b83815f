// Stand-in for FirebaseUI Auth (com.firebase.ui.auth): the sign-in screen. Offers the providers
// from AuthUI's intent, signs the entered email into the FirebaseAuth stand-in (uid derived from
// the email) and returns RESULT_OK; Back returns RESULT_CANCELED. Views are tagged for tests.
package com.firebase.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.google.firebase.auth.FirebaseAuth;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

public class AuthStandInActivity extends AppCompatActivity {
    private final ArrayList<RadioButton> providerButtons = new ArrayList<>();
    private EditText email;
    private EditText name;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(AuthUI.EXTRA_THEME, 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int logo = getIntent().getIntExtra(AuthUI.EXTRA_LOGO, 0);
        if (logo != 0) {
            ImageView image = new ImageView(this);
            image.setImageResource(logo);
            root.addView(image);
        }
        RadioGroup group = new RadioGroup(this);
        ArrayList<String> providers = getIntent().getStringArrayListExtra(AuthUI.EXTRA_PROVIDERS);
        if (providers != null) {
            for (String id : providers) {
                RadioButton button = new RadioButton(this);
                button.setId(View.generateViewId());
                button.setText(id);
                button.setTag("provider_" + id);
                group.addView(button);
                providerButtons.add(button);
            }
        }
        root.addView(group);
        email = field("email", "Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, root);
        name = field("name", "Name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, root);
        password = field("password", "Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, root);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setTag("sign_in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        root.addView(signIn);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId) {
                updatePasswordVisibility();
            }
        });
        if (!providerButtons.isEmpty()) group.check(providerButtons.get(0).getId());
        updatePasswordVisibility();
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    private EditText field(String tag, String hint, int inputType, LinearLayout parent) {
        EditText edit = new EditText(this);
        edit.setTag(tag);
        edit.setHint(hint);
        edit.setInputType(inputType);
        parent.addView(edit);
        return edit;
    }

    private String checkedProvider() {
        for (RadioButton button : providerButtons) {
            if (button.isChecked()) return ((String) button.getTag()).substring("provider_".length());
        }
        return null;
    }

    private void updatePasswordVisibility() {
        password.setVisibility("password".equals(checkedProvider()) ? View.VISIBLE : View.GONE);
    }

    private void signIn() {
        String provider = checkedProvider();
        if (provider == null) return;
        // Every provider, Google and Facebook included, signs in here from a typed email.
        // FirebaseUI instead hands those providers off to their own sign-in flows.
        String mail = email.getText().toString().trim();
        if (mail.isEmpty()) {
            email.setError("Enter your email");
            return;
        }
        String pass = password.getText().toString();
        if ("password".equals(provider) && pass.isEmpty()) {
            password.setError("Enter your password");
            return;
        }
        // The uid is a name-based UUID of the lowercased, trimmed email, so the same address
        // always gets the same uid. Firebase Auth assigns uids on its server instead.
        String uid = UUID.nameUUIDFromBytes(mail.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString();
        String displayName = name.getText().toString().trim();
        // The password is never checked: any non-empty password signs in. Firebase Auth's
        // email/password sign-in rejects a wrong password.
        FirebaseAuth.getInstance().signInStandIn(uid, mail, displayName.isEmpty() ? null : displayName, provider, pass);
        setResult(RESULT_OK, new Intent().putExtra(IdpResponse.EXTRA_RESPONSE, true));
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
