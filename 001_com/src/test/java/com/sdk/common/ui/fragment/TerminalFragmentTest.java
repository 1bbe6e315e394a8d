/*
 * Checks how forms from the layouts resource package are shown and answered. Each test starts
 * AriaPaymentActivity with its operation held in a one-thread pool (startHeld) and waits for the
 * init form 104. It then calls showForm on a worker thread and drives the form's views while
 * idling the main looper. formId, view and text find the root fragment and look up controls by
 * name in the layout resources loaded at run time. setUp clears the static AbstractLogic instance
 * and keeps the activity's static executor, which tearDown puts back after stopping the held pool.
 */
package com.sdk.common.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sdk.R;
import com.sdk.common.AbstractLogic;
import com.sdk.common.CommonConfig;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.commands.LoopTerminal;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.resources.ApkResourcesWrapper;
import com.sdk.common.utils.AssetsUtils;
import com.sdk.common.utils.ErrorForm;
import com.sdk.pos.AriaPaymentActivity;
import com.torrovik.common.ErrorCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Forms from layouts.apk (the SDK's conffiles asset) shown by AriaPaymentActivity and answered
 * through TerminalFragment's controls.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalFragmentTest {

    private Context context;
    private ActivityController<AriaPaymentActivity> controller;
    /**
     * One thread for showForm calls, which block until the form is answered; shutdownNow in
     * tearDown interrupts any call still waiting.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Field operations;
    private Object realOperations;
    private Field logic;
    /**
     * Counted down only by the test that lets the operation run; elsewhere the held task stays
     * blocked until tearDown's shutdownNow interrupts it.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // the SDK's own logic (PaymentLogic), not one that an earlier test left in place
        logic = AbstractLogic.class.getDeclaredField("ourInstance");
        logic.setAccessible(true);
        logic.set(null, null);
        context = LoopTerminal.start();
        CommonConfig.setApplicationId(context.getString(R.string.sdk_pos_application_id));
        // as PaymentLogic does once the terminal is up: the conf files (layouts.apk) reach conffiles
        AssetsUtils.copyConfFilesToTerminal(context);
        // Cleared after the copy, so that resources loaded by an earlier test are not reused.
        ApkResourcesWrapper.getInstance(context).clear();
        // The activity's static executor is swapped per test; the original is kept here so it can
        // be restored.
        operations = AriaPaymentActivity.class.getDeclaredField("executor");
        operations.setAccessible(true);
        realOperations = operations.get(null);
    }

    @After
    public void tearDown() throws Exception {
        worker.shutdownNow();
        Object held = operations.get(null);
        // Only a pool installed by startHeld differs from the original. It is stopped, which
        // interrupts its held task, and the original is put back.
        if (held != realOperations) {
            ((ThreadPoolExecutor) held).shutdownNow();
            operations.set(null, realOperations);
        }
        // nor leave this one, which holds this test's activity, to the next tests
        logic.set(null, null);
    }

    @Test
    public void startShowsForm104ThenTheErrorOfTheOperationAndFinishes() throws Exception {
        // A static flag, reset so the value left by an earlier test has no effect on this start.
        AriaPaymentActivity.isServerCertificatesChecked = false;
        Bundle operation = new Bundle();
        operation.putString("operation", "SALE");
        operation.putLong("amount", 1250);
        AriaPaymentActivity activity = startHeld(new Intent(context, AriaPaymentActivity.class).putExtra("bundle", operation));
        // turning the device keeps the activity that runs the operation
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        assertSame(activity, controller.get());
        // the init screen is up; now the operation runs: it needs onboarding, which this terminal lacks
        release.countDown();
        // The operation fails for lack of onboarding and shows the cert_expire form before the
        // activity finishes with RESULT_OK.
        await(() -> "cert_expire".equals(formId(activity)));
        assertEquals("Invalid certificates. Do onboarding at first", text(activity, "cert_expire_msg"));
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void errorFormShowsTheOptionValues() throws Exception {
        AriaPaymentActivity activity = startHeld();
        // show blocks until the form is answered, so it runs on the worker.
        worker.submit(() -> new ErrorForm("1003", "Card blocked", 20000).show());
        await(() -> "106".equals(formId(activity)));
        assertEquals("1003", text(activity, "1"));
        assertEquals("Card blocked", text(activity, "2"));
        // its continue option has no control type: the button is hidden
        assertEquals(View.INVISIBLE, view(activity, "3").getVisibility());
        // Closes the form, so the blocked show call on the worker returns.
        activity.onBackPressed();
    }

    @Test
    public void aButtonGivesItsCode() throws Exception {
        AriaPaymentActivity activity = startHeld();
        // the network error form as the command loop shows it between retries
        Future<FormResult> answer = show(303, Collections.singletonList(option("2", null, "1", "ERROR HTTP 500")));
        await(() -> "303".equals(formId(activity)));
        assertEquals("ERROR HTTP 500", text(activity, "2"));
        view(activity, "4").performClick();
        // Pressing control_4 answers with ERROR_USER_CANCELLED, compared as its string value.
        assertEquals(ErrorCode.CommonErrors.ERROR_USER_CANCELLED.getStringValue(), result(answer).getErrorCode());
    }

    @Test
    public void receiptFormShowsTheCheckOfItsFullIdOption() throws Exception {
        AriaPaymentActivity activity = startHeld();
        // as the stop list and offline log commands show a receipt: the option names the full id
        show(189, Collections.singletonList(option("com.sdk:id/check", null, "CHECK_VALUE", "#STOP LISTS\r\nuploaded")));
        await(() -> "189".equals(formId(activity)));
        assertEquals("STOP LISTS\r\nuploaded\r\n", ((TextView) idView(activity, "check")).getText().toString());
        activity.onBackPressed();
    }

    @Test
    public void enteredTextIsTheResultOfItsControl() throws Exception {
        AriaPaymentActivity activity = startHeld();
        Future<FormResult> answer = show(103, null);
        await(() -> "103".equals(formId(activity)));
        ((TextView) view(activity, "value")).setText("RU");
        view(activity, "ok").performClick();
        FormResult result = result(answer);
        assertEquals("value", result.getIdControl());
        assertEquals("RU", result.getValue());
        assertEquals("0", result.getErrorCode());
    }

    @Test
    public void pinPadKeysGiveThePin() throws Exception {
        AriaPaymentActivity activity = startHeld();
        // The PIN_4_12 mask sets the digit limits. Keys 1, 2, 3, 9 and then back leave 123, which
        // is too short, so the first success gives no answer; adding 4 makes 1234, which the
        // second success accepts.
        Option pin = option("pin", "PIN_4_12", null, null);
        Future<FormResult> answer = show(147, Collections.singletonList(pin));
        await(() -> "147".equals(formId(activity)));
        for (String key : new String[]{"1", "2", "3", "9"}) {
            view(activity, "pinpad_" + key).performClick();
        }
        view(activity, "pinpad_back").performClick();
        view(activity, "pinpad_success").performClick();
        // three digits are fewer than the mask's minimum: no answer yet
        assertNull(AbstractLogic.getInstance().getResult());
        view(activity, "pinpad_4").performClick();
        view(activity, "pinpad_success").performClick();
        FormResult result = result(answer);
        assertEquals("pin", result.getIdControl());
        assertEquals("1234", result.getValue());
        assertEquals(ErrorCode.CommonErrors.ERROR_OK.code(), result.getErrorCode());
    }

    @Test
    public void formWithoutLayoutIsNotSupported() throws Exception {
        startHeld();
        // No layout exists for form 999, so showForm returns ERROR_NO_SUPPORT.
        assertEquals(ErrorCode.CommonErrors.ERROR_NO_SUPPORT.code(), result(show(999, null)).getErrorCode());
    }

    @Test
    public void backPressCancelsTheForm() throws Exception {
        AriaPaymentActivity activity = startHeld();
        Future<FormResult> answer = show(118, null);
        await(() -> "118".equals(formId(activity)));
        activity.onBackPressed();
        assertEquals(ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code(), result(answer).getErrorCode());
    }

    private AriaPaymentActivity startHeld() throws Exception {
        return startHeld(new Intent(context, AriaPaymentActivity.class));
    }

    /**
     * The activity with its operation held back (its pool keeps it queued until release), so that
     * forms can be shown first.
     */
    private AriaPaymentActivity startHeld(Intent intent) throws Exception {
        // One thread and an unbounded queue. The first task blocks on release, so the operation
        // the activity submits later waits in the queue behind it.
        ThreadPoolExecutor held = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        held.submit(() -> {
            release.await();
            return null;
        });
        // Installed before the activity is built, so its operation lands on this pool.
        operations.set(null, held);
        controller = Robolectric.buildActivity(AriaPaymentActivity.class, intent).setup();
        AriaPaymentActivity activity = controller.get();
        // Form 104 is the init screen shown while the operation waits.
        await(() -> "104".equals(formId(activity)));
        return activity;
    }

    /** showForm blocks its caller, as the command loop does: it runs on a worker thread. */
    private Future<FormResult> show(int form, List<Option> options) {
        // 20000 is the form timeout passed to showForm.
        return worker.submit(() -> AbstractLogic.getInstance().showForm(form, options, 20000));
    }

    private FormResult result(Future<FormResult> answer) throws Exception {
        // Idles the main looper until the worker's showForm returns, so get no longer blocks.
        await(answer::isDone);
        return answer.get();
    }

    private static Option option(String control, String editMask, String paramId, String value) {
        Option option = new Option();
        option.setControlId(control);
        option.setEditMask(editMask);
        if (paramId != null) {
            List<Option.Params> params = new ArrayList<>();
            Option.Params param = new Option.Params();
            param.setParamId(paramId);
            param.setValue(value);
            params.add(param);
            option.setParams(params);
        }
        return option;
    }

    private static String formId(AriaPaymentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("ROOT_FRAGMENT");
        // null until the root fragment exists and has its view; its arguments carry the layout id
        // of the form shown.
        return fragment == null || fragment.getView() == null ? null
                : fragment.requireArguments().getString(TerminalFragment.CURRENT_LAYOUT_ID);
    }

    private View view(AriaPaymentActivity activity, String control) {
        return idView(activity, "control_" + control);
    }

    private View idView(AriaPaymentActivity activity, String name) {
        // Ids are looked up in the layout package's resources under package com.sdk, not in R,
        // because those layouts are loaded at run time.
        int id = ApkResourcesWrapper.getInstance(context).getResource(ApkResourcesWrapper.ResourcesType.LAYOUT)
                .getIdentifier(name, "id", "com.sdk");
        return activity.getSupportFragmentManager().findFragmentByTag("ROOT_FRAGMENT").requireView().findViewById(id);
    }

    private String text(AriaPaymentActivity activity, String control) {
        return ((TextView) view(activity, control)).getText().toString();
    }

    /**
     * Polls every 10 ms for up to 15 seconds, idling the main looper each round so that posted UI
     * work runs; the assertion fails the test on timeout.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
