import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The high score name entry: a text field holding the last player name and the OK command.
 */
public final class NameForm extends Form
{

	public static Command okCommand;
	public static TextField nameField;

	public NameForm(String name)
	{
		super("");
		// The field holds at most 6 characters. Both fields are static, so each new form replaces
		// what the tests and command handlers read.
		nameField = new TextField("", name, 6, TextField.ANY);
		okCommand = new Command("OK", Command.OK, 1);
		append(nameField);
		addCommand(okCommand);
	}
}
