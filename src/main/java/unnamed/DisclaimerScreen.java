/*
 * Shows a single text form in one of two languages with an agree command and an exit command, and
 * passes the user's choice on. The constructor builds the form and makes it current at once.
 * Agreeing saves a record through TextUtil, sets TextUtil.checked and hands the display back
 * through DisplayRestorer. Exit asks the same listener to quit.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class DisclaimerScreen implements CommandListener {
	private Form form;
	private Command agreeCommand;
	private Command exitCommand;
	private Display display;
	private String chineseText = "\u60a8\u5c06\u8981\u5f00\u59cb\u7684\u6e38\u620f\uff08\u5e94\u7528\uff09\u7531Fabrikam\u516c\u53f8\u5f00\u53d1\u6216\u62e5\u6709\u3002Acme\u4e0d\u627f\u62c5\u8be5\u7a0b\u5e8f\u4efb\u4f55\u65b9\u9762\u7684\u4efb\u4f55\u8d23\u4efb\uff0c\u5305\u62ec\u4f46\u4e0d\u9650\u4e8e\u5176\u6027\u80fd\u3001\u77e5\u8bc6\u4ea7\u6743\u3001\u652f\u6301\u3001\u670d\u52a1\u3001\u6536\u8d39\u53ca\u5185\u5bb9\u3002";
	private String englishText = "All software and applications are third party products and provided as is. Acme or its subsidiaries make no representations or warranties, expressly or impliedly. By way of example but not of limitation, Acme or its subsidiaries make no representations or warranties of merchantability or fitness for a particular purpose, or that the use of the software and applications will not infringe any intellectual property rights. Acme or its subsidiaries shall not be liable for any damages of any kind arising out of or relating to the use or inability to use the software and applications and services thereof.  Amendment and availability of these software and applications are subject to change without any prior notice. ";
	private String agreeLabelZh = "\u540c\u610f";
	private String exitLabelZh = "\u9000\u51fa";
	private String okText = "ok";
	private String exitText = "exit";
	private StringItem infoItem;
	private DisplayRestorer listener;

	public DisclaimerScreen(int language, Display display,
			DisplayRestorer listener) {
		this.display = display;
		this.listener = listener;
		// A language of 0 selects the escaped-string text and labels, and every other value
		// selects the English ones. In MIDP, command types 4 and 7 are OK and EXIT, both given
		// priority 0.
		if (language == 0) {
			agreeCommand = new Command(agreeLabelZh, 4, 0);
			exitCommand = new Command(exitLabelZh, 7, 0);
			infoItem = new StringItem("", chineseText);
		} else {
			agreeCommand = new Command(okText, 4, 0);
			exitCommand = new Command(exitText, 7, 0);
			infoItem = new StringItem("", englishText);
		}
		this.form = new Form("");
		this.form.append(this.infoItem);
		this.form.addCommand(this.exitCommand);
		this.form.addCommand(this.agreeCommand);
		// The listener is attached before setCurrent, so the form responds from the moment it
		// appears, and building this object is enough to show it.
		this.form.setCommandListener(this);
		this.display.setCurrent(this.form);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == agreeCommand) {
			// The record is written and the flag set before restoreDisplay, so both are done
			// before control leaves this screen; commands other than these two are ignored.
			TextUtil.saveRecord();
			TextUtil.checked = true;
			listener.restoreDisplay();
		} else if (command == exitCommand)
			listener.quit();
	}
}
