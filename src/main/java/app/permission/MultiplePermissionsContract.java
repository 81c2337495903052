/*
 * Bridges a permission request through the androidx Activity Result API: an array of permission
 * names goes in, and a map from each name to whether it was granted comes out. The framework first
 * calls getSynchronousResult. A non-null result there is delivered directly. A null result makes
 * the framework launch the intent from createIntent and later pass the returned code and data to
 * parseResult.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContract.SynchronousResult;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class MultiplePermissionsContract extends ActivityResultContract<String[], Map<String, Boolean>> {

    /**
     * Single shared instance holding the intent builder; passing the null marker selects the
     * public constructor.
     */
    public static final Companion companion = new Companion(null);

    @Override
    public Intent createIntent(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        return companion.buildIntent(input);
    }

    @Override
    public SynchronousResult<Map<String, Boolean>> getSynchronousResult(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        // An empty request is answered at once with an empty map, so no intent is launched.
        if (input.length == 0) {
            return new SynchronousResult<>(MapsKt.emptyMap());
        }
        boolean allGranted = true;
        for (String permission : input) {
            // The loop stops at the first permission that is not granted.
            if (!(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)) {
                allGranted = false;
                break;
            }
        }
        // Stays null when any permission is missing, which tells the framework to launch the
        // request intent instead.
        SynchronousResult<Map<String, Boolean>> synchronousResult = null;
        if (allGranted) {
            // Capacity follows the input size but never drops below 16. Duplicate names collapse
            // into one key because put overwrites.
            LinkedHashMap<String, Boolean> result = new LinkedHashMap<>(RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16));
            for (String element : input) {
                result.put(element, true);
            }
            synchronousResult = new SynchronousResult<>(result);
        }
        return synchronousResult;
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            return MapsKt.emptyMap();
        }
        if (intent == null) {
            return MapsKt.emptyMap();
        }
        String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        // If either extra is absent the reply cannot be paired, so the caller gets the same empty
        // map as a cancelled request.
        if (grantResults == null || permissions == null) {
            return MapsKt.emptyMap();
        }
        List<Boolean> resultValues = new ArrayList<>(grantResults.length);
        for (int grantResult : grantResults) {
            // Only PERMISSION_GRANTED maps to true. Any other code maps to false.
            resultValues.add(grantResult == PackageManager.PERMISSION_GRANTED);
        }
        // Null names are dropped before pairing, and zip stops at the shorter list. With names [A,
        // null, B] and codes [granted, denied, granted], the result is {A=true, B=false}. For a
        // repeated name, toMap keeps the later value.
        return MapsKt.toMap(CollectionsKt.zip(ArraysKt.filterNotNull(permissions), resultValues));
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final Intent buildIntent(String[] input) {
            Intrinsics.checkNotNullParameter(input, "input");
            // Stores the input under the same permissions key that parseResult reads from the
            // reply.
            Intent intent = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
            Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_REQUEST_PE\u2026EXTRA_PERMISSIONS, input)");
            return intent;
        }
    }
}
