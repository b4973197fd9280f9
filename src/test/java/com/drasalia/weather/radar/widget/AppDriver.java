/*
 * Static steps that a test chains together: startGateway before the first launch, start or next to
 * bring up an activity, click and run to act and let the main looper and background threads catch
 * up, and texts and screenshot to read what shows. The static gateway and the JobWork queue
 * outlive a single test, so JobWork.reset belongs after each one. runJobs and runWork execute
 * queued background work on demand inside the test.
 */
package com.drasalia.weather.radar.widget;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;

import gateway.GatewayServer;

/**
 * Drives the app under Robolectric as a user would: the gateway stand-in behind the proxy setting,
 * activities started from their intents, the main looper run, taps on views, the texts shown.
 */
public final class AppDriver {
    /**
     * Created once and shared by every test in the JVM; later startGateway calls reuse it.
     */
    private static GatewayServer gateway;

    private AppDriver() {
    }

    public static void startGateway() throws Exception {
        if (gateway == null) {
            gateway = GatewayServer.start().useAsProxy();
        }
    }

    /** Starts the manifest's launcher activity as the home screen would. */
    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when there is no launcher activity, and start
        // then fails on that null.
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup drives the activity through create, start, resume and visible before the three
        // seconds of looper time.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        run(3000);
        return activity;
    }

    /** A new user's start: the first-run settings, Done, and the weather pages loaded. */
    public static Activity home() throws Exception {
        startGateway();
        Activity settings = launch();
        click(settings, "tvDone");
        Activity main = next(settings);
        run(5000);
        return main;
    }

    /** Starts the activity that the given one asked for, if any. */
    public static Activity next(Activity activity) throws Exception {
        // Taking the intent removes it from the shadow's record, so a second call returns the
        // following start or null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** Runs the main looper for the given time of the app's clock, letting network answers in. */
    public static void run(long millis) throws InterruptedException {
        // Each step advances the looper clock by 100 ms and sleeps 5 ms of real time. So run(3000)
        // is 30 steps and about 150 ms of wall time for background threads to post their results.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    public static void click(Activity activity, String idName) throws InterruptedException {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        activity.findViewById(id).performClick();
        run(1000);
    }

    /** The texts of the text views a user can see. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the visible text views in a view tree. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An INVISIBLE or GONE view cuts off its whole subtree; since the walk starts at the root,
        // any hidden ancestor excludes a text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the window into target/screens/NAME.png. */
    public static File screenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero size, which a window that has not been laid out has, so each
        // side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file is named by class alone, so a later screenshot of the same activity class
        // overwrites it; the path is relative to the working directory.
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Runs the android-job jobs of a tag as the platform's job service would. */
    public static void runJobs(String tag) throws Exception {
        Service host = Robolectric.buildService(PlatformJobService.class).create().get();
        for (JobRequest request : JobManager.instance().getAllJobRequestsForTag(tag)) {
            // Each stored request runs through android-job's common proxy with the created service
            // as its context; null passes no transient extras.
            new JobProxy.Common(host, new JobCat("AppDriver"), request.getJobId()).executeJobRequest(request, null);
        }
        run(1000);
    }

    /** Runs the work handed to JobIntentService.enqueueWork: onHandleWork on a worker thread, the looper meanwhile. */
    @SuppressWarnings("unchecked")
    public static void runWork() throws Exception {
        // Work queued by the work being run lands at the end of the same list, and this loop picks
        // it up too.
        while (!JobWork.queue.isEmpty()) {
            Object[] item = JobWork.queue.remove(0);
            Class<? extends Service> type = (Class<? extends Service>) Class.forName((String) item[0]);
            Service service = Robolectric.buildService(type).create().get();
            // onHandleWork is called by reflection on its own thread, while this thread keeps
            // running the main looper so that anything the work posts to it is delivered.
            Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleWork",
                    ReflectionHelpers.ClassParameter.from(Intent.class, item[1])));
            worker.start();
            while (worker.isAlive()) {
                run(100);
            }
            run(3000);
        }
    }

    /** Keeps the work that JobIntentService hands to the job scheduler, which Robolectric's scheduler drops. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Pairs of service class name and work intent, in enqueue order; it is static, so it
         * outlives the test that filled it.
         */
        static final List<Object[]> queue = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            queue.add(new Object[]{job.getService().getClassName(), work.getIntent()});
            // Delegating keeps the base shadow's enqueue behaviour alongside the recording.
            return super.enqueue(job, work);
        }

        /** Call after each test: each test starts a new app, and android-job keeps its manager in a static. */
        public static void reset() {
            queue.clear();
            ReflectionHelpers.setStaticField(JobManager.class, "instance", null);
        }
    }
}
