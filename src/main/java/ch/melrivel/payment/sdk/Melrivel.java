/*
 * Runs a MELRIVEL flow from a headless fragment: create stores the environment in the arguments,
 * payWithToken or registerForExpressCheckout saves the token, callback and activity and then adds
 * the fragment. When the fragment attaches, onAttach checks the token and callback, builds the
 * launch intent and starts it for a result. onActivityResult turns the result into a
 * MelrivelPayResult. notifyResult hands that result to the callback and removes the fragment.
 * openWithMelrivelScreen works on its own, starting a screen directly without adding the fragment.
 */
package ch.melrivel.payment.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.net.URISyntaxException;

/**
 * Manages the display of the MELRIVEL payment sheet and processes the payment result which is received as a callback.
 */
public class Melrivel extends Fragment {
    /**
     * These read stringTable at instance creation, which is after the static initializer has
     * filled it.
     */
    private final String packageAction = stringTable[1];
    private final String urlSeparator = stringTable[8];
    private final String tokenExtraKey = stringTable[3];

    private final String fallbackUri = stringTable[2];
    private final String fallbackExtraKey = stringTable[4];

    /**
     * Matched in onActivityResult so that results for other requests are ignored.
     */
    private final int requestCode = 123246345;
    private final int resultOk = Activity.RESULT_OK;
    /**
     * Only tokens of exactly 5 or 10 characters are accepted by isTokenValid.
     */
    private final int shortTokenLength = 5;
    private final int longTokenLength = 10;

    /**
     * If this is null when the fragment attaches, TW_ANDROID_RESULT_HANDLER_IS_NULL is reported.
     */
    private ResultCallback resultCallback;
    private String token;

    private Activity activity;
    /**
     * Chooses the intent shape in createIntent: an action intent when true, a URI intent when
     * false.
     */
    private boolean isPayWithToken;
    /**
     * Filled by readEnvironment before buildUrl can use it.
     */
    private String environmentUrl;

    /**
     * The same key is used to write the environment in create and to read it in readEnvironment.
     */
    static private final String ENVIRONMENT_KEY = decode("");

    /**
     * Creates {@link Melrivel} instance, used to open MELRIVEL screen
     *
     * @param environment specifies which MELRIVEL environment should be used
     * @return a new instance of {@link Melrivel}
     */
    public static Melrivel create(MelrivelEnvironment environment) {
        Melrivel melrivel =  new Melrivel();
        Bundle bundle = new Bundle();
        bundle.putString(ENVIRONMENT_KEY, environment.getValue());
        melrivel.setArguments(bundle);
        return melrivel;
    }

    /**
     * Initiates the opening of the payment sheet which allows the user to pay with the given token.
     *
     * @param selectedFromActivity MELRIVEL activity is started from this activity
     */
    public void payWithToken(String token, ResultCallback resultCallback, Activity selectedFromActivity) {
        // All fields must be set before the commit, because onAttach reads them when the
        // transaction runs.
        this.isPayWithToken = true;
        this.token = token;
        this.resultCallback = resultCallback;
        this.activity = selectedFromActivity;

        // The fragment is added by tag with no container, so it has no view and exists only to
        // receive onAttach and activity results.
        this.activity.getFragmentManager()
                .beginTransaction()
                .add(this, stringTable[0])
                .commit();

    }

    /**
     * Initiates the opening of the payment sheet for an express checkout registration.
     *
     * @param selectedFromActivity MELRIVEL activity is started from this activity
     */
    public void registerForExpressCheckout(String token, ResultCallback resultCallback, Activity selectedFromActivity) {
        this.isPayWithToken = false;
        this.token = token;
        this.resultCallback = resultCallback;
        this.activity = selectedFromActivity;

        this.activity.getFragmentManager()
                .beginTransaction()
                .add(this, stringTable[0])
                .commit();

    }

    /**
     * Initiates the opening of an generic MELRIVEL screen
     *
     * @param melrivelScreen generic MELRIVEL screen to be displayed
     * @param context context of the Activity to open the MELRIVEL screen from
     */
    public void openWithMelrivelScreen(MelrivelScreen melrivelScreen, ResultCallback resultCallback, Context context) {
        // This method runs outside the fragment lifecycle, so it reads the environment itself; the
        // callback is only used when no app can handle the intent.
        readEnvironment(getArguments());

        try {
            String url = buildUrl(melrivelScreen.getName());
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

            PackageManager packageManager = context.getPackageManager();
            if (intent.resolveActivity(packageManager) != null) {
                context.startActivity(intent);
            } else {
                resultCallback.onResult(MelrivelPayResult.TW_B_APP_NOT_INSTALLED);
            }

        } catch (URISyntaxException e) {
            // A malformed URL is only printed; the callback is not invoked.
            e.printStackTrace();
        }
    }

    /**
     * Joins the fixed prefix, the parameter, a fixed suffix, the separator, the environment value
     * and a trailer, in that order.
     */
    private String buildUrl(String param) {
        return new StringBuilder()
                .append(stringTable[7])
                .append(param)
                .append(stringTable[5])
                .append(urlSeparator)
                .append(environmentUrl)
                .append(stringTable[6]).toString();
    }

    /**
     * For example, a 7-character token fails and leads to TW_T_TOKEN_FORMAT_INVALID.
     */
    private boolean isTokenValid() {
        if (token == null ) {
            return false;
        }
        return token.length() == longTokenLength || token.length() == shortTokenLength;
    }

    private boolean hasResultCallback() {
        return resultCallback != null;
    }

    /**
     * A null return means the error has already been reported, so onAttach does nothing more.
     */
    private Intent createIntent(String token) {
        Intent intent;
        if (isPayWithToken) {
            intent = new Intent(packageAction);
            intent.putExtra(tokenExtraKey, token);
            return intent;
        }
        try {

            String url = buildUrl(fallbackUri);
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.putExtra(fallbackExtraKey, token);
            return intent;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            notifyResult(MelrivelPayResult.TW_B_ERROR);
        }
        return null;
    }

    /**
     * The callback is null-checked because this method also reports a missing callback. Removing
     * the fragment ends the flow; this relies on the activity field having been set by onAttach.
     */
    private void notifyResult(MelrivelPayResult result) {
        if (resultCallback != null) {
            resultCallback.onResult(result);
        }
        activity.getFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * When the bundle or the key is missing, the environment falls back to PROD.
     */
    private void readEnvironment(Bundle bundle){
        if(bundle != null){
            environmentUrl = bundle.getString(ENVIRONMENT_KEY, MelrivelEnvironment.PROD.getValue());
        } else {
            environmentUrl = MelrivelEnvironment.PROD.getValue();
        }
    }

    // region Fragment Callbacks

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        readEnvironment(getArguments());
        // The token is checked before the callback, so when both are missing only
        // TW_T_TOKEN_FORMAT_INVALID is reported.
        if ( !isTokenValid() ) {
            notifyResult(MelrivelPayResult.TW_T_TOKEN_FORMAT_INVALID);
            return;
        }

        if ( !hasResultCallback() ) {
            notifyResult(MelrivelPayResult.TW_ANDROID_RESULT_HANDLER_IS_NULL);
            return;
        }

        Intent intent = createIntent(token);
        if ( intent != null ) {
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(intent, requestCode);
            } else {
                notifyResult(MelrivelPayResult.TW_B_APP_NOT_INSTALLED);
            }
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == this.requestCode) {
            // Every result other than RESULT_OK, cancellation included, maps to TW_B_ERROR; the
            // returned data is not read.
            if (resultCode == resultOk){
                notifyResult(MelrivelPayResult.TW_B_SUCCESS);
            } else {
                notifyResult(MelrivelPayResult.TW_B_ERROR);
            }
        }
    }

    // endregion

	public Melrivel() {
	    super();
	}

	/**
	 * Indexed by position: 0 fragment tag, 1 action, 2 fallback URI, 3 token extra key, 4 fallback
	 * extra key, 5 to 7 URL parts, 8 separator.
	 */
	private static final String[] stringTable;

	static {
		stringTable = new String[] {
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode("")
		};
	}

	// Reverses the XOR encoding of the string constants with a repeating five-value key.
	private static String decode(String encoded) {
		// Each character's key repeats with period 5, so index 5 uses the same key as index 0.
		// Applying the same XOR again restores the input. Interning makes equal results share one
		// instance.
		char[] data = encoded.toCharArray();
		for (int index = 0; index < data.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 71;
					break;
				case 1:
					key = 39;
					break;
				case 2:
					key = 102;
					break;
				case 3:
					key = 69;
					break;
				default:
					key = 99;
					break;
			}
			data[index] = (char) (data[index] ^ key);
		}
		return new String(data).intern();
	}
}
