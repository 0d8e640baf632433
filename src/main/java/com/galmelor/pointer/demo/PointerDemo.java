/*
 * Demo edition of the app, plugging fixed settings into the PointerApp base class. It installs the
 * demo project factory and crash reporting at startup, then builds the notifications and launch
 * intent. Every path that opens the app points at MainActivity as a single-top launcher entry. A
 * static helper shows a modal dialog whose web addresses can be tapped.
 */
package com.galmelor.pointer.demo;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.galmelor.pointer.R;
import com.galmelor.pointer.demo.data.DemoProjectFactory;
import com.galmelor.pointer.lib.PointerApp;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.project.ProjectManager;
import com.galmelor.pointer.lib.ui.MainActivity;
import com.galmelor.pointer.lib.util.Provider;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Crash reports carry only the listed fields, ask the user through a dialog first, and are sent as
 * JSON over HTTP.
 */
@ReportsCrashes(
		customReportContent = {ReportField.ANDROID_VERSION, ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.STACK_TRACE, ReportField.CUSTOM_DATA, ReportField.PACKAGE_NAME},
		mode = ReportingInteractionMode.DIALOG,
		resDialogText = R.string.crash_dialog_text,
		formUri = "http://crashes.example/reports",
		reportType = HttpSender.Type.JSON
		)


public class PointerDemo extends PointerApp
{

	// Returns null for every provider type.
	@Override
	public Provider createProvider(Context context, Provider.ProviderType providerType)
	{
		return null;
	}

	// Fixed at 3 for this edition.
	@Override
	public float getScaleFactor()
	{
		return 3f;
	}

	@Override
	public Edition getEdition()
	{
		return Edition.DEMO;
	}

	// At most 1000 items for this edition.
	@Override
	public int getItemLimit() {
		return 1000;
	}

	@Override
	public void onCreate() {
		// The demo factory is installed before the base class's onCreate runs, and ACRA starts
		// only after that setup.
		ProjectManager.setFactory(new DemoProjectFactory());
		super.onCreate();

		ACRA.init(this);
	}

	// Built on the "foreground" channel. The text names the active project, or asks the user to
	// pick one when there is none.
	@Override
	public NotificationCompat.Builder createForegroundNotification(Project activeProject)
	{
		NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "foreground");

		Intent notificationIntent = new Intent(this, MainActivity.class)
				.setAction(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Same request code and filter-equal intent as createNotificationBuilder, so both get one
		// shared PendingIntent.
		PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
		notification.setContentIntent(pending)
				.setContentTitle(getString(R.string.app_name))
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
				.setSmallIcon(R.drawable.ic_service_notification)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(
						(activeProject == null) ? getString(R.string.select_active_project) :
								getString(R.string.active_project_name, activeProject.getName()))
				.setPriority(NotificationCompat.PRIORITY_DEFAULT);

		return notification;
	}

	// Bare builder on the "default" channel with only a tap target and small icon; callers add
	// title and text.
	@Override
	public NotificationCompat.Builder createNotificationBuilder()
	{
		NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "default");
		Intent notificationIntent = new Intent(this, MainActivity.class)
				.setAction(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent pending = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setContentIntent(pending).setSmallIcon(R.drawable.ic_launcher);

		return notification;
	}

	// Tapping sends the "open_project" action carrying the active project's id, so activeProject
	// must be non-null.
	@Override
	public NotificationCompat.Builder createLabelingNotification(Project activeProject, String layerNames)
	{
		NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "default");

		notification
				.setContentTitle(getText(R.string.app_name))
				.setContentText(getString(R.string.generating_labels_notification_text, layerNames))
				.setSmallIcon(android.R.drawable.ic_dialog_map);

		Intent notificationIntent = new Intent(this, MainActivity.class)
				.setAction(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER);

		// This intent takes the place of the launcher intent built just above, so the tap goes to
		// "open_project" rather than MainActivity.
		notificationIntent = new Intent("open_project")
				.putExtra("com.galmelor.pointer.project_id", activeProject.getProjectId());

		// Request code 4 keeps this PendingIntent separate from the launcher one, which uses code
		// 0. The update flag puts this project's id in place of an earlier one.
		PendingIntent pending = PendingIntent.getActivity(this, 4, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setContentIntent(pending);
		return notification;
	}

	// Matches the intent used by the foreground and plain notifications.
	@Override
	public Intent getLaunchIntent()
	{
		return new Intent(this, MainActivity.class)
				.setAction(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}

	// Shows a dialog that cannot be cancelled and can only be closed with its OK button.
	public static void showLinkDialog(Activity activity, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		SpannableString content = new SpannableString(message);
		// Only web addresses become links; phone numbers and emails stay plain text.
		Linkify.addLinks(content, Linkify.WEB_URLS);

		builder.setMessage(content);
		builder.setPositiveButton(android.R.string.ok, new DismissListener());
		builder.setCancelable(false);

		final AlertDialog dialog = builder.create();
		dialog.show();

		// The message view exists only once the dialog is shown. Without LinkMovementMethod the
		// spans would show as links but ignore taps.
		TextView textView = (TextView) dialog.findViewById(android.R.id.message);
		if (textView != null) {
			textView.setLinksClickable(true);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

}
