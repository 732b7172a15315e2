/*
 * Reads the settings of one system/client. The fields start at the defaults, and getSettings
 * overwrites all four from the ic_settings row when there is one, and otherwise only logs the
 * fallback.
 */
package ic;

import cn.DB;
import cn.Frequency;
import cn.Language;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/***
 * The settings of one system/client from ic_settings. A system/client without a row gets English,
 * no executer mail, no sender and weekly overdue mail.
 */
public class Settings {

	private Language language = Language.ENGLISH;
	private boolean mail_to_executer = false;
	private String sender_mail = "";
	/**
	 * Code 2 is weekly.
	 */
	private Frequency frequency = new Frequency(2);

	private static final PreparedStatement PS_getSettings
			= DB.prepareStatement("SELECT `language`, `mail_to_executer`, `sender_mail`, `frequency` "
			+ "FROM `ic_settings` WHERE `system` = ? AND `client` = ?;");

	public static Settings getSettings(String system, String client) {
		Settings settings = new Settings();
		try {
			PS_getSettings.setString(1, system);
			PS_getSettings.setString(2, client);
			ResultSet rs = PS_getSettings.executeQuery();
			if (rs.next()) {
				// Language.valueOf expects the constant's name, such as "GERMAN", not the ISO code
				// "de". An unknown name throws IllegalArgumentException, which is caught below;
				// since this is the first assignment, all four fields then keep their defaults.
				settings.language = Language.valueOf(rs.getString(1));
				settings.mail_to_executer = rs.getBoolean(2);
				// Under JDBC, a NULL sender_mail column gives null here, which replaces the ""
				// default.
				settings.sender_mail = rs.getString(3);
				settings.frequency = new Frequency(rs.getInt(4));
			} else {
				Log.log("ic.Settings no settings for " + system + " / " + client + ", the defaults apply.");
			}
			rs.close();
		} catch (Exception e) {
			Log.log("ic.Settings getSettings FAILED for " + system + " / " + client);
			Log.logException(e);
		}
		return settings;
	}

	public Language getLanguage() {
		return language;
	}

	public boolean isMail_to_executer() {
		return mail_to_executer;
	}

	public String getSender_mail() {
		return sender_mail;
	}

	public Frequency getFrequency() {
		return frequency;
	}
}
