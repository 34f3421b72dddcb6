/*
 * Chains startup work through one Runnable class whose kind picks the step. The
 * ProfileInstallerInitializer constructor starts at kind 1, which posts kind 2 to the main looper
 * after a delay; kind 2 moves kind 3 onto a single background thread, and kind 3 writes the
 * profile. Kind 0 warms up the player bridge, and any kind above 3 syncs stored app locales to the
 * framework.
 */
package app.dispatch;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstallerInitializer;

import app.glide.PlayerBridge;

import compat.ActivityDelegate;
import compat.DelegateImpl;
import compat.LocaleListHelper;
import compat.LocaleManagerHelper;

import locale.LocaleSet;
import locale.LocaleSetWrapper;

import profile.AsyncHandlers;
import profile.DiagnosticsSink;
import profile.ProfileWriter;

import sets.IndexedSet;
import sets.IndexedSetIterator;

import storage.LocaleStorage;

import tasks.TaskExecutor;

import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class StartupRunnable implements Runnable
{
	public final int kind;
	public final Context context;

	public StartupRunnable(Context context, int kind) { this.kind = kind; this.context = context; }

	@Override
	public void run()
	{
		switch (kind)
		{
			case 0: PlayerBridge.warmUp(context); break;
			case 1:
			{
				// Schedule the profile write on the main looper after a short random delay
				Handler handler = Build.VERSION.SDK_INT >= 28 ? AsyncHandlers.createAsync(Looper.getMainLooper())
						: new Handler(Looper.getMainLooper());
				// nextInt(1000) yields 0 to 999, so the delay falls between 5000 and 5999 ms; a
				// jitter of 250 posts kind 2 after 5250 ms.
				int jitter = new Random().nextInt(Math.max(1000, 1));
				handler.postDelayed(new StartupRunnable(context, 2), jitter + 5000);
				break;
			}
			case 2:
				// With no core threads, at most one worker and zero keep-alive, the profile write
				// runs off the main thread and the worker ends once the queue is empty.
				new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new StartupRunnable(context, 3));
				break;
			case 3:
			{
				DiagnosticsSink trackMetrics = new DiagnosticsSink();
				TaskExecutor logger = ProfileWriter.defaultExecutor;
				ProfileWriter.writeProfile(context, trackMetrics, logger, false);
				break;
			}
			default:
			{
			// Once per install, hand the stored app locales to the framework and enable the metadata holder service
			final Context alias = context;
			if (Build.VERSION.SDK_INT >= 33)
			{
			final ComponentName LOCALE_SERVICE = new ComponentName(alias, "androidx.appcompat.app.AppLocalesMetadataHolderService");
			// Any state other than enabled (1) means the sync has not run; enabling the component
			// at the end marks it done, so later runs skip this block.
			if (alias.getPackageManager().getComponentEnabledSetting(LOCALE_SERVICE) != 1)
			{
				LocaleSet locales;
				if (Build.VERSION.SDK_INT >= 33)
				{
					IndexedSet stack = ActivityDelegate.activeDelegates;
					IndexedSetIterator entries = new IndexedSetIterator(stack);
					while (true)
					{
						if (!entries.hasNext())
						{
							locales = LocaleSet.empty;
							break;
						}

						// Delegates whose weak reference is cleared or whose context is null are
						// skipped; the first with a context decides the result, giving its locale
						// service's locales, or an empty set when that service is null.
						ActivityDelegate activity = (ActivityDelegate) ((WeakReference) entries.next()).get();
						if (activity == null)
							continue;
						Context delegateContext = ((DelegateImpl) activity).context;
						if (delegateContext == null)
							continue;
						Object lm = delegateContext.getSystemService("locale");
						if (lm != null)
						{
							locales = new LocaleSet(new LocaleSetWrapper(LocaleManagerHelper.readLocales(lm)));
							break;
						}

						locales = LocaleSet.empty;
						break;
					}
				}
				else
				{
						locales = ActivityDelegate.requestedLocales;
						if (locales == null)
							locales = LocaleSet.empty;
				}

				// Stored tags are written back only when the framework reports no app locales, so
				// locales already set are left untouched.
				if (locales.wrapper.locales.isEmpty())
				{
					String localesArg = LocaleStorage.readLocales(alias);
					Object rawStorage = alias.getSystemService("locale");
					if (rawStorage != null)
						LocaleManagerHelper.writeLocales(rawStorage, LocaleListHelper.fromTags(localesArg));
				}

				// The final flag 1 is PackageManager.DONT_KILL_APP, so enabling the component does
				// not restart the app.
				alias.getPackageManager().setComponentEnabledSetting(LOCALE_SERVICE, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 1);
			}
			}

			// Set on every run of this kind, including below API 33 where nothing is synced.
			ActivityDelegate.localesSynced = true;
			}
		}
	}

	public StartupRunnable(ProfileInstallerInitializer stub, Context context)
	{
		kind = 1; this.context = context;
	}
}
