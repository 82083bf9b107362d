/*
 * Application entry point that runs before any activity: it turns on StrictMode checks and
 * initializes the ShareControl and MediaManager singletons with the application context.
 */
package com.example.eshowmedia;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.StrictMode;
import android.util.Log;

import com.peldazo.eshowmedia.core.ShareControl;
import com.example.eshowpro.R;
import com.medialibrary.manager.MediaManager;

import java.util.Locale;

public class MainApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// 在StrictMode中检测磁盘读写|网络访问|数据库未关闭
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());
		// A leaked SQLite object is logged and then, because of penaltyDeath, the process is
		// killed.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog()
				.penaltyDeath().build());
		Log.v("IPTAG", "MainApplicaiton onCreate ......");
		// ShareControl is initialized here with the logo mipmap, before any activity calls
		// ShareControl.getInstance().
		ShareControl.getInstance().init(this, R.mipmap.ic_logo);
		MediaManager.getInstance().init(this);
	}


	private void updateLocale() {
		final Resources resources = this.getResources();
		Configuration config = resources.getConfiguration();
		String sysLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
		if (!sysLanguage.equalsIgnoreCase(Locale.CHINESE.getLanguage())
				&& !sysLanguage.equalsIgnoreCase(Locale.CHINA.getLanguage())) {
			Configuration newConfig = new Configuration();
			newConfig.locale = Locale.ENGLISH;
			resources.updateConfiguration(newConfig, getResources().getDisplayMetrics());
		} else {
			if (!config.locale.getLanguage().equalsIgnoreCase(Locale.CHINESE.getLanguage())) {
				Configuration newConfig = new Configuration();
				newConfig.locale = Locale.CHINESE;
				resources.updateConfiguration(newConfig, getResources().getDisplayMetrics());
			}
		}
	}

}
