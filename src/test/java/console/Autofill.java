/*
 * The console's autofill lines: the Android autofill framework asking the app's autofill
 * service (LokiAutofillService) about a form of another app. The form is a screen of EditTexts, one
 * per field, each with its autofill hint; its structure goes to the service as the framework builds it.
 *
 *   autofill <package> <hint>...            ->  datasets <package> [{"id":..,"fields":{hint:value},"texts":[..],"auth":bool},..]
 *                                               | fillFailed <package> <message>   (a fill request)
 *   autofill <package> <hint>=<value>...    ->  saved <package> | saveFailed <package> <message>
 *                                               (a save request for the form filled with those values)
 *
 *   securestorage <key> <value>             ->  stored <key>   (the Dart side's secure-storage write the app reads,
 *                                               e.g. its login "token", through the app's own SecureStorage)
 *
 * "pending autofill <package>" when the service gave no answer within console.wait seconds.
 */
package console;

import android.app.Activity;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.IntentSender;
import android.os.CancellationSignal;
import android.os.ICancellationSignal;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.view.View;
import android.view.ViewGroup;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import app.securestorage.SecureStorage;
import com.lantavia.loki_mobile_plugin.data.autofill.service.LokiAutofillService;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.koin.core.context.GlobalContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public final class Autofill {

    private static LokiAutofillService service;
    private static int requestId;

    private Autofill() {
    }

    /** True when [line] is an autofill line (then done, its answer printed); waitFor idles until true or console.wait. */
    public static boolean handle(String line, Consumer<String[]> print, Predicate<BooleanSupplier> waitFor) {
        String[] f = line.split("\\s+");
        if (f[0].equals("securestorage") && f.length == 3) {
            SecureStorage storage = GlobalContext.INSTANCE.get().get(kotlin.jvm.JvmClassMappingKt.getKotlinClass(SecureStorage.class), null, null);
            try {
                BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> storage.writeString(f[1], f[2], c));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            print.accept(new String[] {"stored", f[1]});
            return true;
        }
        if (!f[0].equals("autofill") || f.length < 3) {
            return false;
        }
        String pkg = f[1];
        Activity form = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout fields = new LinearLayout(form);
        Map<AutofillId, String> hints = new LinkedHashMap<>();
        boolean save = false;
        for (int k = 2; k < f.length; k++) {
            String[] hv = f[k].split("=", 2);
            EditText edit = new EditText(form);
            edit.setAutofillHints(hv[0]);
            if (hv.length > 1) {
                edit.setText(hv[1]);
                save = true;
            }
            fields.addView(edit);
            hints.put(edit.getAutofillId(), hv[0]);
        }
        form.setContentView(fields);
        AssistStructure structure = new AssistStructure(form, true, 0);
        structure.setActivityComponent(new ComponentName(pkg, pkg + ".MainActivity"));
        ArrayList<FillContext> contexts = new ArrayList<>();
        contexts.add(new FillContext(++requestId, structure, hints.keySet().iterator().next()));
        if (service == null || service.getApplication() != RuntimeEnvironment.getApplication()) {
            service = Robolectric.buildService(LokiAutofillService.class).create().get();
        }
        AtomicReference<String[]> answer = new AtomicReference<>();
        if (save) {
            service.onSaveRequest(new SaveRequest(contexts, null, null), ReflectionHelpers.callConstructor(SaveCallback.class, ReflectionHelpers.ClassParameter.from(ISaveCallback.class, new ISaveCallback.Stub() {
                @Override
                public void onSuccess(IntentSender intentSender) {
                    answer.set(new String[] {"saved", pkg});
                }

                @Override
                public void onFailure(CharSequence message) {
                    answer.set(new String[] {"saveFailed", pkg, String.valueOf(message)});
                }
            })));
        } else {
            FillRequest request = new FillRequest(requestId, contexts, new ArrayList<>(), null, 0, null, null);
            service.onFillRequest(request, new CancellationSignal(), new FillCallback(new IFillCallback.Stub() {
                @Override
                public void onCancellable(ICancellationSignal cancellation) {
                }

                @Override
                public void onSuccess(FillResponse response) {
                    answer.set(new String[] {"datasets", pkg, ConsoleSession.json(datasets(response, hints))});
                }

                @Override
                public void onFailure(int id, CharSequence message) {
                    answer.set(new String[] {"fillFailed", pkg, String.valueOf(message)});
                }
            }, requestId));
        }
        if (!waitFor.test(() -> answer.get() != null)) {
            print.accept(new String[] {"pending", "autofill", pkg});
            return true;
        }
        print.accept(answer.get());
        form.finish();
        return true;
    }

    private static List<Object> datasets(FillResponse response, Map<AutofillId, String> hints) {
        List<Object> out = new ArrayList<>();
        if (response == null || response.getDatasets() == null) {
            return out;
        }
        for (Dataset d : response.getDatasets()) {
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("id", d.getId());
            Map<String, Object> values = new LinkedHashMap<>();
            List<Object> texts = new ArrayList<>();
            for (int k = 0; k < d.getFieldIds().size(); k++) {
                AutofillValue v = d.getFieldValues().get(k);
                values.put(hints.getOrDefault(d.getFieldIds().get(k), String.valueOf(d.getFieldIds().get(k))),
                        v != null && v.isText() ? v.getTextValue().toString() : null);
                RemoteViews p = d.getFieldPresentation(k);
                if (p != null && k == 0) {
                    texts(p.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication())), texts);
                }
            }
            one.put("fields", values);
            one.put("texts", texts);
            one.put("auth", d.getAuthentication() != null);
            out.add(one);
        }
        return out;
    }

    private static void texts(View v, List<Object> out) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                texts(((ViewGroup) v).getChildAt(k), out);
            }
        }
    }
}
