package ic;

import cn.Translator;

import java.util.ArrayList;

/***
 * The bodies of the notification mails: a translated line of text, then one line a check with its
 * control's name and due date.
 */
public class NotificationContent {

	public static String ExecuterContent(ArrayList<Check> checks, Translator translator) {
		return content(translator.getText("Please execute the following controls:"), checks, translator);
	}

	public static String approverContent(ArrayList<Check> checks, Translator translator) {
		return content(translator.getText("Please approve the following executed controls:"), checks, translator);
	}

	private static String content(String text, ArrayList<Check> checks, Translator translator) {
		StringBuilder content = new StringBuilder(text).append("\n\n");
		for (Check check : checks) {
			content.append(translator.getText("{1}, due on {2}",
					new String[]{Control.getById(check.control_id).name, check.due_date.toString()})).append("\n");
		}
		return content.toString();
	}
}
