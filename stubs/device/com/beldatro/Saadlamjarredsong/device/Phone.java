// Stand-in for the phone the app runs on, used inside a Robolectric test sandbox by the Device and by tests:
// it launches a screen, answers the screens' binds with the real services, runs the services the app starts,
// lets device time pass, gives MediaPlayer and MediaMetadataRetriever the length and tags of the WAV files
// played (assets, the content server's files, downloads; a live stream has no length), answers system
// prompts, performs a user's commands and prints the screen.
package com.beldatro.Saadlamjarredsong.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;
import android.widget.Toast;

import com.android.internal.view.menu.ActionMenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.beldatro.Saadlamjarredsong.AudioCacheService;
import com.beldatro.Saadlamjarredsong.AudioItem;
import com.beldatro.Saadlamjarredsong.AudioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Drives one app screen inside the Robolectric sandbox as a phone would. start() must run first:
 * it installs the static MediaPlayer and DataSource hooks, records the length and tags of each WAV
 * under the content folder for its server URL, answers binds to AudioService and AudioCacheService
 * with one created instance each, and then launches the screen. run() turns a command into clicks,
 * menu picks, dialog or prompt answers and lifecycle steps, then delivers any service starts and
 * idles the main looper. wait() makes device time pass. show() prints the views and, after them,
 * menus, dialog, prompts, new toasts, activities opened, notifications, sound settings and the
 * playing track. The maps of services (by class name) and durations (by source) are shared by
 * these paths.
 */
public class Phone
{
    public static final File CONTENT = new File("stubs/content");
    private static final int STEP_MS = 50;
    private static final String[] SETTINGS = { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT };

    private final Application                         app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<?>>   services = new HashMap<>();
    private final Map<String, Integer>                durations = new HashMap<>();
    private final List<Intent>                        bindOnly = new ArrayList<>();
    private final List<String>                        bound = new ArrayList<>();
    private final Map<String, Integer>                lastStartIds = new HashMap<>();
    private final StringBuilder                       opened = new StringBuilder();
    private final Class<? extends Activity>           screenClass;
    private ActivityController<? extends Activity>    screen;
    private ContextMenuBuilder                        contextMenu;
    private ShadowActivity.PermissionsRequest         answered;
    private Socket                                    listening;
    private Media                                     media;
    private String                                    listeningTo;
    private Intent                                    settingsPrompt;
    private int                                       toasts;
    private int                                       startId;
    public Activity                                   activity;

    private Phone(Class<? extends Activity> screenClass)
    {
        this.screenClass = screenClass;
    }

    // Sets the phone up and opens the screen, as a tap on its launcher icon does
    public static Phone start(Class<? extends Activity> screenClass) throws Exception
    {
        Phone phone = new Phone(screenClass);
        DataSource.setFileDescriptorTransform(phone::asset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> phone.media(ReflectionHelpers.getField(source, "dataSource")));
        File[] files = new File(CONTENT, "audio").listFiles();
        for ( File file : files == null ? new File[0] : files )
            phone.register(ContentServer.URL + "/audio/" + file.getName(), Files.readAllBytes(file.toPath()));
        phone.setCanWrite(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        phone.media = Robolectric.buildContentProvider(Media.class).create("media").get();
        String start = "com.beldatro.Saadlamjarredsong.audio.action.START";
        phone.bind(new Intent(start, null, phone.app, AudioService.class), true);
        phone.bind(new Intent(phone.audio().getPlayAction(), null, phone.app, AudioService.class), false);
        phone.bind(new Intent(phone.app, AudioCacheService.class), true);
        phone.launch();
        return phone;
    }

    private void launch() throws Exception
    {
        screen = Robolectric.buildActivity(screenClass, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screenClass)).setup();
        activity = screen.get();
        contextMenu = null;
        wait(STEP_MS);
    }

    // The screens' binds are answered with the binder of the one running instance of the service
    private void bind(Intent intent, boolean bindOnly)
    {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(intent).get().onBind(intent));
        bound.add(intent.getComponent().getClassName());
        if ( bindOnly )
            this.bindOnly.add(intent);
    }

    private ServiceController<?> service(Intent intent)
    {
        return services.computeIfAbsent(intent.getComponent().getClassName(), name ->
        {
            try
            {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            }
            catch ( ClassNotFoundException e )
            {
                throw new IllegalStateException(e);
            }
        });
    }

    public AudioService audio()
    {
        return (AudioService) service(new Intent(app, AudioService.class)).get();
    }

    private void setCanWrite(boolean allowed)
    {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    // Records the length and tags of a WAV file played or read from source
    private String register(String source, byte[] wav)
    {
        try
        {
            int ms = ContentServer.durationMs(wav);
            durations.put(source, ms);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
            String[] keys = { "INAM", "IART", "IPRD", "ICRD" };
            int[] codes = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
            Map<String, String> tags = ContentServer.tags(wav);
            for ( int i = 0; i < keys.length; i++ )
                if ( tags.containsKey(keys[i]) )
                    ShadowMediaMetadataRetriever.addMetadata(source, codes[i], tags.get(keys[i]));
        }
        catch ( IOException e )
        {
            System.out.println("unreadable audio " + source + ": " + e);
        }
        return source;
    }

    // An asset is played through a file descriptor into the apk: its WAV data is read there
    private String asset(FileDescriptor fd, long offset)
    {
        try
        {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            channel.read(head, offset);
            ByteBuffer wav = ByteBuffer.allocate(head.getInt(4) + 8);
            while ( wav.hasRemaining() && channel.read(wav, offset + wav.position()) > 0 )
                ;
            return register("asset:" + offset + ":" + Arrays.hashCode(wav.array()), wav.array());
        }
        catch ( IOException | RuntimeException e )
        {
            return fd + ":" + offset;
        }
    }

    private ShadowMediaPlayer.MediaInfo media(String source)
    {
        try
        {
            if ( !durations.containsKey(source) && new File(source).isFile() )
                register(source, Files.readAllBytes(new File(source).toPath()));
        }
        catch ( IOException e )
        {
            System.out.println("unreadable audio " + source + ": " + e);
        }
        Integer ms = durations.get(source);
        boolean live = ( ms == null || ms < 0 );
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(live ? Integer.MAX_VALUE : ms, 0);
        if ( live )
            info.duration = -1;
        return info;
    }

    // Lets ms of device time pass in small steps, running the main looper and the started services, then lets the app's
    // background threads (services' threads, AsyncTasks, HTTP) finish their work in real time (at most 10 s); a service
    // thread that took its next request but has not reached the app's code yet is RUNNABLE
    public void wait(int ms) throws InterruptedException
    {
        for ( int passed = 0; passed < ms; passed += STEP_MS )
        {
            listen();
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(STEP_MS, ms - passed)));
            Thread.sleep(5);
        }
        for ( long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20) )
        {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            if ( System.currentTimeMillis() > end || ( (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR ).getActiveCount() == 0
                    && services.values().stream().filter(service -> service.get() instanceof IntentService)
                            .map(service -> (Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper"))
                            .allMatch(looper -> looper.getQueue().isIdle() && looper.getThread().getState() != Thread.State.RUNNABLE)
                    && Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey() != Thread.currentThread()
                    && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("com.beldatro.Saadlamjarredsong.")
                    && !frame.getClassName().startsWith(Phone.class.getPackage().getName())))
                    // checked last: what those threads posted before they went quiet
                    && shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null )
                break;
        }
    }

    // While the app plays a live stream, the phone is one of the station's listeners
    private void listen()
    {
        AudioService audio = audio();
        AudioItem item = audio.getCurrentItem();
        String uri = ( item != null && audio.isStreaming() && !audio.isStopped() && !durations.containsKey(item.uri) ) ? item.uri : null;
        if ( Objects.equals(uri, listeningTo) )
            return;
        try
        {
            if ( listening != null )
                listening.close();
            listening = null;
            listeningTo = uri;
            if ( uri != null )
            {
                URI address = URI.create(uri);
                listening = new Socket(address.getHost(), address.getPort());
                listening.getOutputStream().write(("GET " + address.getPath() + " HTTP/1.0\r\n\r\n").getBytes());
            }
        }
        catch ( IOException e )
        {
            System.out.println("cannot listen to " + uri + ": " + e);
        }
    }

    // Robolectric only records started services (and records binds as starts too). A service that is not bound and
    // stopped itself (stopSelf(), or stopSelf(id) with its latest start id) is destroyed, its foreground notification removed.
    private void runServices()
    {
        for ( Intent intent; ( intent = shadowOf(app).getNextStartedService() ) != null; )
            if ( bindOnly.stream().noneMatch(intent::filterEquals) )
            {
                service(intent).withIntent(intent).startCommand(0, ++startId);
                lastStartIds.put(intent.getComponent().getClassName(), startId);
                shadowOf(Looper.getMainLooper()).idle();
            }
        services.entrySet().removeIf(entry ->
        {
            ShadowService shadow = shadowOf(entry.getValue().get());
            int id = ReflectionHelpers.getField(shadow, "stopSelfId");
            boolean stopped = shadow.isStoppedBySelf() && bound.stream().noneMatch(entry.getKey()::equals)
                    && ( id <= 0 || id == lastStartIds.get(entry.getKey()) );
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", Integer.MIN_VALUE);
            if ( stopped )
                entry.getValue().destroy();
            // as the system does, also where onDestroy does not reach Service.onDestroy (IntentService)
            if ( stopped && shadow.isLastForegroundNotificationAttached() )
                app.getSystemService(NotificationManager.class).cancel(shadow.getLastForegroundNotificationId());
            return stopped;
        });
    }

    // Performs one command; returns false on quit
    public boolean run(String line) throws Exception
    {
        String[] words = line.trim().split("\\s+");
        String arg = words.length > 1 ? words[1] : "";
        if ( activity.isDestroyed() && !"wait show return quit".contains(words[0]) )
            throw new IllegalStateException("the screen is closed: return opens it again");
        switch ( words[0] )
        {
            case "tap": view(arg).performClick(); break;
            case "menu": menu(arg); break;
            case "row": row(Integer.parseInt(arg)).performClick(); break;
            case "hold": hold(Integer.parseInt(arg)); break;
            case "pick": pick(Integer.parseInt(arg)); break;
            case "seek": seek(Integer.parseInt(arg)); break;
            case "ok": button(android.R.id.button1).performClick(); break;
            case "cancel": button(android.R.id.button2).performClick(); break;
            case "dismiss": if ( contextMenu != null ) contextMenu = null; else dialog().cancel(); break;
            case "allow": answer(true); break;
            case "deny": answer(false); break;
            case "wait": wait(arg.isEmpty() ? 1000 : Integer.parseInt(arg)); return true;
            case "back": back(); break;
            case "leave": screen.pause().stop(); break;
            case "return": if ( activity.isDestroyed() ) launch(); else screen.restart().resume(); break;
            case "show": case "": break;
            case "quit": quit(); return false;
            default: throw new IllegalArgumentException("unknown command: " + words[0]);
        }
        runServices();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private int id(String name)
    {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if ( id == 0 )
            throw new IllegalArgumentException("no id " + name);
        return id;
    }

    private String name(int id)
    {
        if ( id == View.NO_ID )
            return "";
        try
        {
            return app.getResources().getResourceEntryName(id);
        }
        catch ( RuntimeException e )
        {
            return "";
        }
    }

    private View view(String name)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = ( dialog != null && dialog.isShowing() ) ? dialog.findViewById(id(name)) : null;
        view = ( view != null ) ? view : activity.findViewById(id(name));
        if ( view == null || !view.isShown() )
            throw new IllegalStateException(name + " is not on the screen");
        return view;
    }

    private void menu(String name)
    {
        Menu menu = shadowOf(activity).getOptionsMenu();
        if ( menu == null )
            throw new IllegalStateException("the screen has no options menu");
        activity.onPrepareOptionsMenu(menu);
        MenuItem item = name.equals("home") ? new ActionMenuItem(activity, 0, android.R.id.home, 0, 0, "") : menu.findItem(id(name));
        if ( item == null || !item.isVisible() || !item.isEnabled() )
            throw new IllegalStateException(name + " is not in the menu");
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    private <T extends View> T find(View view, Class<T> type)
    {
        if ( type.isInstance(view) && view.isShown() )
            return type.cast(view);
        for ( int i = 0; view instanceof ViewGroup && i < ( (ViewGroup) view ).getChildCount(); i++ )
        {
            T found = find(( (ViewGroup) view ).getChildAt(i), type);
            if ( found != null )
                return found;
        }
        return null;
    }

    private View row(int index)
    {
        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
        ViewGroup rows = ( list == null ) ? null : (ViewGroup) list.getChildAt(0);
        if ( rows == null || index < 0 || index >= rows.getChildCount() )
            throw new IllegalArgumentException("no row " + index);
        return rows.getChildAt(index);
    }

    // A long press: the row's context menu opens
    private void hold(int index)
    {
        contextMenu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(contextMenu);
        if ( contextMenu.size() == 0 )
            contextMenu = null;
    }

    private void pick(int group)
    {
        for ( int i = 0; contextMenu != null && i < contextMenu.size(); i++ )
        {
            MenuItem item = contextMenu.getItem(i);
            if ( item.getGroupId() == group && item.isVisible() )
            {
                contextMenu = null;
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new IllegalStateException("no context menu item of group " + group);
    }

    // The user drags the seek bar's thumb to percent of its length
    private void seek(int percent)
    {
        SeekBar bar = find(activity.getWindow().getDecorView(), SeekBar.class);
        if ( bar == null )
            throw new IllegalStateException("no seek bar on the screen");
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        int progress = bar.getMax() * percent / 100;
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    private Dialog dialog()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if ( dialog == null || !dialog.isShowing() )
            throw new IllegalStateException("no dialog open");
        return dialog;
    }

    private View button(int id)
    {
        View button = dialog().findViewById(id);
        if ( button == null || !button.isShown() )
            throw new IllegalStateException("the dialog has no such button");
        return button;
    }

    // Answers the open runtime-permission request, else the system settings screen asking to let the app write settings
    private void answer(boolean allow)
    {
        poll();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if ( request != null && request != answered )
        {
            answered = request;
            if ( allow )
                shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        else if ( settingsPrompt != null )
        {
            setCanWrite(allow);
            shadowOf(activity).receiveResult(settingsPrompt, Activity.RESULT_CANCELED, null);
            settingsPrompt = null;
        }
        else
            throw new IllegalStateException("no prompt open");
    }

    // The back key closes the open context menu or dialog, else goes back from the screen
    private void back()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if ( contextMenu != null )
            contextMenu = null;
        else if ( dialog != null && dialog.isShowing() )
            dialog.onBackPressed();
        else
            activity.onBackPressed();
        if ( activity.isFinishing() && !activity.isDestroyed() )
            screen.pause().stop().destroy();
    }

    public void quit()
    {
        if ( !activity.isDestroyed() )
            screen.pause().stop().destroy();
        services.values().forEach(ServiceController::destroy);
        listen();
    }

    // Activities the app opened (share chooser, system settings)
    private void poll()
    {
        for ( Intent intent; ( intent = shadowOf(app).getNextStartedActivity() ) != null; )
        {
            if ( Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(intent.getAction()) )
                settingsPrompt = intent;
            if ( PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) )
                continue;
            Intent shown = intent.hasExtra(Intent.EXTRA_INTENT) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
            opened.append("opened: ").append(intent.getAction() != null ? intent.getAction() : intent.getComponent().getShortClassName()).append(' ').append(shown.getExtras() == null ? "" : text(shown.getExtras()))
                    .append('\n');
        }
    }

    private static String text(Bundle extras)
    {
        StringBuilder text = new StringBuilder();
        for ( String key : extras.keySet() )
            text.append(key.replace("android.intent.extra.", "")).append('=').append(extras.get(key)).append(' ');
        return text.toString();
    }

    // The screen print
    public String show()
    {
        poll();
        StringBuilder out = new StringBuilder("== " + screenClass.getSimpleName() + ": " + activity.getTitle()
                + ( activity.isDestroyed() ? " (closed)" : activity.isResumed() ? "" : " (in the background)" ));
        print(activity.getWindow().getDecorView(), out);
        out.append('\n');
        Menu menu = shadowOf(activity).getOptionsMenu();
        if ( menu != null )
            out.append("menu:").append(items(menu)).append('\n');
        if ( contextMenu != null )
        {
            out.append("context menu: ").append(contextMenu.getHeaderTitle()).append('\n');
            for ( int i = 0; i < contextMenu.size(); i++ )
                if ( contextMenu.getItem(i).isVisible() )
                    out.append("  pick ").append(contextMenu.getItem(i).getGroupId()).append(": ").append(contextMenu.getItem(i).getTitle()).append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if ( dialog != null && dialog.isShowing() )
        {
            print(dialog.getWindow().getDecorView(), out.append("dialog:"));
            out.append('\n');
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if ( request != null && request != answered )
            out.append("prompt: allow ").append(String.join(", ", request.requestedPermissions)).append("? (allow / deny)\n");
        if ( settingsPrompt != null )
            out.append("prompt: let the app modify system settings? (allow / deny)\n");
        List<Toast> shown = shadowOf(app).getShownToasts();
        for ( ; toasts < shown.size(); toasts++ )
            out.append("toast: ").append((Object) ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text")).append('\n');
        out.append(opened);
        opened.setLength(0);
        for ( StatusBarNotification posted : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications() )
        {
            Bundle extras = posted.getNotification().extras;
            out.append("notification: ").append(extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(extras.containsKey(Notification.EXTRA_TEXT) ? " | " + extras.getCharSequence(Notification.EXTRA_TEXT) : "");
            if ( extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0 || extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) )
                out.append(" | progress ").append(extras.getInt(Notification.EXTRA_PROGRESS)).append('/').append(extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            out.append('\n');
        }
        for ( String key : SETTINGS )
        {
            String value = Settings.System.getString(app.getContentResolver(), key);
            File file = ( value != null && value.startsWith("content://media/") ) ? media.file(Uri.parse(value)) : null;
            if ( value != null )
                out.append("setting ").append(key).append(" = ").append(value)
                        .append(file != null ? " -> " + file.getPath().replace(Environment.getExternalStorageDirectory().getPath(), "(storage)")
                                + " (" + file.length() + " bytes)" : "").append('\n');
        }
        AudioService audio = audio();
        if ( audio.getCurrentItem() != null )
            out.append("track: ").append(audio.getCurrentItem().title).append(" | ").append(audio.getState()).append(' ')
                    .append(time(audio.isPrepared() ? audio.getPosition() : 0)).append(" / ")
                    .append(audio.isPrepared() && audio.getDuration() >= 0 ? time(audio.getDuration()) : audio.isPrepared() ? "live" : "-")
                    .append(" | repeat ").append(audio.getRepeatMode()).append(", ").append(audio.getPlaylistMode()).append('\n');
        return out.toString();
    }

    private static String time(int ms)
    {
        return String.format("%d:%02d", ms / 60000, ms / 1000 % 60);
    }

    private String items(Menu menu)
    {
        StringBuilder out = new StringBuilder();
        for ( int i = 0; i < menu.size(); i++ )
        {
            MenuItem item = menu.getItem(i);
            if ( item.isVisible() )
                out.append(' ').append(name(item.getItemId())).append(item.isChecked() ? "*" : "")
                        .append(item.getActionView() != null ? "(busy)" : "")
                        .append(item.hasSubMenu() ? " [" + items(item.getSubMenu()) + " ]" : "");
        }
        return out.toString();
    }

    // Each shown text on its own line, buttons [in brackets] side by side, list rows numbered
    private void print(View view, StringBuilder out)
    {
        if ( view.getVisibility() != View.VISIBLE )
            return;
        String token = null;
        if ( view instanceof RecyclerView )
        {
            ViewGroup rows = (ViewGroup) ( (ViewGroup) view ).getChildAt(0);
            for ( int i = 0; i < rows.getChildCount(); i++ )
                out.append("\nrow ").append(i).append(": ").append(texts(rows.getChildAt(i)).replaceFirst("^ \\| ", ""));
            return;
        }
        if ( view instanceof Button )
            token = "[" + ( (Button) view ).getText() + "]";
        else if ( view instanceof TextView && ( (TextView) view ).getText().length() > 0 )
            token = ( (TextView) view ).getText().toString();
        else if ( view instanceof ImageButton && view.getId() != View.NO_ID )
            token = "[" + name(view.getId()) + "]";
        else if ( view.getParent() instanceof Toolbar && ReflectionHelpers.getField(view.getParent(), "mNavButtonView") == view )
            token = "[home]";
        else if ( view instanceof SeekBar )
            token = "[seek " + ( (SeekBar) view ).getProgress() * 100 / Math.max(1, ( (SeekBar) view ).getMax()) + "%]";
        if ( token != null )
            out.append(token.startsWith("[") && out.toString().endsWith("]") ? " " : "\n").append(token);
        for ( int i = 0; view instanceof ViewGroup && i < ( (ViewGroup) view ).getChildCount(); i++ )
            print(( (ViewGroup) view ).getChildAt(i), out);
    }

    private static String texts(View view)
    {
        if ( view.getVisibility() != View.VISIBLE )
            return "";
        if ( view instanceof TextView )
            return ( (TextView) view ).getText().length() > 0 ? " | " + ( (TextView) view ).getText() : "";
        StringBuilder out = new StringBuilder();
        for ( int i = 0; view instanceof ViewGroup && i < ( (ViewGroup) view ).getChildCount(); i++ )
            out.append(texts(( (ViewGroup) view ).getChildAt(i)));
        return out.toString();
    }

    // Robolectric's Activity keeps managed dialogs its own way: it prepares one only when creating it, leaves it open on
    // removeDialog and neither saves nor restores it with the screen. A phone runs Activity's own code for them. The
    // Device and tests run with @Config(shadows = Phone.Dialogs.class).
    @Implements(Activity.class)
    public static class Dialogs extends ShadowActivity
    {
        @RealObject
        private Activity real;

        @Override
        @Implementation
        protected boolean showDialog(int id, Bundle args)
        {
            return Shadow.directlyOn(real, Activity.class, "showDialog", ReflectionHelpers.ClassParameter.from(int.class, id),
                    ReflectionHelpers.ClassParameter.from(Bundle.class, args));
        }

        @Override
        @Implementation
        protected void removeDialog(int id)
        {
            Shadow.directlyOn(real, Activity.class, "removeDialog", ReflectionHelpers.ClassParameter.from(int.class, id));
        }
    }

    // Stand-in for the phone's media store (content://media): keeps the rows the app inserts and their files in shared
    // storage (at _data, else at relative_path/_display_name); nothing here queries, updates or deletes rows
    public static class Media extends ContentProvider
    {
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            File file = file(uri);
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        File file(Uri uri)
        {
            ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
            return row.containsKey("_data") ? new File(row.getAsString("_data"))
                    : new File(Environment.getExternalStorageDirectory(), row.getAsString("relative_path") + "/" + row.getAsString("_display_name"));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            return null;
        }

        @Override
        public String getType(Uri uri)
        {
            // Null for every URI, where the platform media store reports a MIME type for its
            // collections and items.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            // Removes no row and reports 0 for any selection, where the platform media store
            // deletes the matching rows and returns their count.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            // Changes no row and reports 0, where the platform media store updates the matching
            // rows and returns their count; a file placed by openFile stays at the path taken from
            // the values given at insert.
            return 0;
        }
    }
}
