package tasks;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RaspberryPi extends Task {

	// Sets and polls GPIO pins through external commands (pinctrl by default).
	public static final String DEFAULT_CMD_WRITE = "pinctrl set {pin} op {drive}";
	public static final String DEFAULT_CMD_INPUT = "pinctrl set {pin} ip {pull}";
	public static final String DEFAULT_CMD_READ = "pinctrl get {pins}";

	// WiringPi pin number (0-31) to BCM GPIO number
	static final int[] WIRINGPI_TO_BCM = new int[] {
			17, 18, 27, 22, 23, 24, 25, 4, // 0-7
			2, 3, 8, 7, 10, 9, 11, 14, // 8-15
			15, 28, 29, 30, 31, 5, 6, 13, // 16-23
			19, 26, 12, 16, 20, 21, 0, 1 // 24-31
	};

	// Parse pinctrl text, like "17: ip pd | lo // ..."
	static final Pattern PINCTRL_LINE = Pattern.compile("^\\s*(\\d+)\\s*:.*\\|\\s*(hi|lo)\\b", Pattern.CASE_INSENSITIVE);
	// Parse gpioget output, like "GPIO5"=inactive or GPIO6=active
	static final Pattern GPIOD_PAIR = Pattern.compile("\"?(\\w+)\"?\\s*=\\s*(active|inactive|1|0)", Pattern.CASE_INSENSITIVE);

	// The pins we're watching, result for each is a row (property object)
	Vector pins = new Vector();

	// States remaining until we return response to BraneVik.
	int required_changes = 0;

	// How many milliseconds until we stop polling. 0=never, wait indefinitely.
	long timeout = 0;
	long poll_interval = 100;

	boolean add_changed = true;
	String cmd_write = DEFAULT_CMD_WRITE;
	String cmd_input = DEFAULT_CMD_INPUT;
	String cmd_read = DEFAULT_CMD_READ;
	
	public RaspberryPi(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs, items, info, threads);
	}

	public Task go(){
		run();
		return null;
	}

	public void run(){
		try{
			newItems.addAll(items);
			msg("Raspberry Pi");

			// Used only for variable replacement in pi_pins. The first real item replaces it when
			// there is one.
			Properties fake_item = new Properties();
			fake_item.put("url", "virtual://");
			fake_item.put("name", "fake empty name");
			fake_item.put("the_file_name", "fake empty name");
			fake_item.put("the_file_path", "/nothing/");
			if(items.size() > 0)
				fake_item = (Properties)items.elementAt(0);
			loadConfig(fake_item);
			if(pins.size()==0) throw new Exception("No pins configured.");

			// Configure every pin as output or input.
			for(int x=0; x<pins.size(); x++) {
				Properties p = (Properties)pins.elementAt(x);
				if(p.getProperty("mode").equals("write")) {
					exec(fill(cmd_write,p));
					// Write pins count as changed, so add_changed never drops them.
					p.put("changes","1");
					msg("Pin "+p.getProperty("name")+" (GPIO"+p.getProperty("gpio")+") set "+p.getProperty("state"));
				}
				else {
					exec(fill(cmd_input,p));
				}

				QualaLor.Start.checkStatus(tracker, this);
			}

			// Collect the input pins.
			Vector read_pins = new Vector();
			for(int x=0; x<pins.size(); x++) {
				Properties p = (Properties)pins.elementAt(x);
				if(p.getProperty("mode").equals("read")) {
					read_pins.addElement(p);
				}
			}

			// Read the initial states.
			if(read_pins.size() > 0) {
				Properties levels = readLevels(read_pins);
				for(int x=0; x<read_pins.size(); x++) {
					Properties p = (Properties)read_pins.elementAt(x);
					// A pin missing from the first read is LOW. In later polls a missing pin keeps
					// its last state.
					p.put("state",levels.getProperty(p.getProperty("gpio"),"LOW"));
					msg("Pin "+p.getProperty("name")+" (GPIO"+p.getProperty("gpio")+") is "+p.getProperty("state"));
				}

				// Poll until no pin blocks and the required changes are seen, or the timeout passes.
				long start = System.currentTimeMillis();
				// Changes on any pin reduce required_changes, so state_changes 3 can be met by
				// three transitions of one pin. A timeout of 0 has no time limit.
				while(blockingCount() > 0 || required_changes > 0) {
					QualaLor.Start.checkStatus(tracker, this);
					if(timeout > 0 && System.currentTimeMillis()-start > timeout) {
						msg("Timeout waiting for pin changes.");
						break;
					}
					Thread.sleep(poll_interval);

					levels = readLevels(read_pins);
					for(int x=0; x<read_pins.size(); x++) {
						Properties p = (Properties)read_pins.elementAt(x);
						String state = levels.getProperty(p.getProperty("gpio"),p.getProperty("state"));
						if(!state.equals(p.getProperty("state"))) {
							stateChange(p,state);
						}
					}
				}
			}

			// Remove earlier pin items for the configured pins.
			for(int x=newItems.size()-1; x>=0; x--) {
				Properties p = (Properties)newItems.elementAt(x);
				if(p.getProperty("url","").startsWith("pin:/")) {
					if(findPin(p.getProperty("name",""))!=null) {
						newItems.removeElementAt(x);
					}
				}
			}

			// Update the results and add them to the listing.
			for(int x=0; x<pins.size(); x++) {
				Properties p = (Properties)pins.elementAt(x);
				p.put("url","pin://"+p.getProperty("name")+"/"+p.getProperty("mode")+"/"+p.getProperty("state"));
				// The copy omits pull and blocking. With add_changed, unchanged read pins are left
				// out.
				if(!add_changed || Integer.parseInt(p.getProperty("changes"))>0) {
					Properties p2 = (Properties)p.clone();
					p2.remove("pull");
					p2.remove("blocking");
					newItems.addElement(p2);
				}
			}
		}catch(Exception e){
			msg(e);
			error = e;
		}
	}

	void loadConfig(Properties fake_item) throws Exception {
		Vector v = (Vector)prefs.get("prop_item");
		Properties legacy = new Properties();
		if(v!=null) {
			for(int x=0; x<v.size(); x++) {
				Properties p = (Properties)v.elementAt(x);
				legacy.put(p.getProperty("key",""),p.getProperty("val",""));
			}
		}

		// Configure the pins via pi_pins field (new) or legacy prop_item (old, multiple)
		if(prefs.getProperty("pi_pins","").trim().equals("")) {
			// Parse the old format prefs settings.
			boolean wiringpi = !legacy.getProperty("numbering","wiringpi").equalsIgnoreCase("bcm");

			for(Enumeration e=legacy.keys(); e.hasMoreElements(); ) {
				String key = e.nextElement().toString();
				String val = legacy.getProperty(key,"").trim();

				if(key.endsWith(".read") || key.endsWith(".write") || key.endsWith(".pin")) {
					String num = key.substring(0,key.indexOf(".")).trim();
					// One pin can have .read, .write and .pin keys. Whichever key comes first adds
					// the pin, and a .write key always makes it an output.
					if(findPin(num)!=null) continue;

					String pull = legacy.getProperty(num+".pin","").toUpperCase();
					// A .pin value containing UP gives "up" and OFF gives "off". Anything else
					// gives "down", and legacy read pins always block.
					pull = pull.indexOf("UP")>=0 ? "up" : (pull.indexOf("OFF")>=0 ? "off" : "down");
					if(legacy.containsKey(num+".write")) {
						addPin(new String[] {num,"write",legacy.getProperty(num+".write","").trim().equalsIgnoreCase("high")?"high":"low"},wiringpi);
					}
					else {
						addPin(new String[] {num,"read",pull,"block"},wiringpi);
					}
				}
				else if(key.equalsIgnoreCase("state_changes")) {
					required_changes = Integer.parseInt(val);
				}
				else if(key.equalsIgnoreCase("timeout")) {
					timeout = Long.parseLong(val);
				}
				else if(key.equalsIgnoreCase("poll_interval")) {
					poll_interval = Long.parseLong(val);
				}
				else if(key.equalsIgnoreCase("add_changed")) {
					add_changed = val.equalsIgnoreCase("true");
				}
			}
		}
		else {
			// Use the new field format pi_pins:
			boolean wiringpi = prefs.getProperty("pi_numbering","bcm").equalsIgnoreCase("wiringpi");
			String s = replace_vars_line(prefs.getProperty("pi_pins",""),fake_item,info);
			String[] lines = s.split("[\\r\\n]+");
			for(int x=0; x<lines.length; x++) {
				String line = lines[x].trim();
				if(line.equals("") || line.startsWith("#")) continue; // Blank line or comment.
				// "17: read up block" splits into 17, read, up and block.
				addPin(line.split("[\\s,:=]+"),wiringpi);
			}

			required_changes = (int)number("pi_state_changes",0);
			timeout = number("pi_timeout",0);
			poll_interval = number("pi_poll_interval",100);
			add_changed = prefs.getProperty("pi_add_changed","true").equalsIgnoreCase("true");
		}

		// Polls no faster than every 10 ms.
		if(poll_interval<10) poll_interval = 10;

		// Load various configurable commands.
		cmd_write = prefs.getProperty("pi_cmd_write", legacy.getProperty("cmd_write","")).trim();
		cmd_input = prefs.getProperty("pi_cmd_input", legacy.getProperty("cmd_input","")).trim();
		cmd_read = prefs.getProperty("pi_cmd_read", legacy.getProperty("cmd_read","")).trim();

		// Default value if none specified.
		if(cmd_write.equals("")) cmd_write = DEFAULT_CMD_WRITE;
		if(cmd_input.equals("")) cmd_input = DEFAULT_CMD_INPUT;
		if(cmd_read.equals("")) cmd_read = DEFAULT_CMD_READ;
	}

	long number(String key, long default_value) {
		String val = prefs.getProperty(key,"").trim();
		return val.equals("") ? default_value : Long.parseLong(val);
	}

	void addPin(String tokens[], boolean wiringpi) throws Exception {
		int num = Integer.parseInt(tokens[0].trim());

		int gpio = num;
		if(wiringpi) {
			if(num < 0 || num >= WIRINGPI_TO_BCM.length) throw new Exception("Invalid WiringPi pin number:"+num);
			// WiringPi 0 maps to GPIO 17, for example. Pin names keep the number as written, and
			// duplicates are checked by that number.
			gpio = WIRINGPI_TO_BCM[num];
		}

		if(gpio < 0 || gpio > 53) throw new Exception("Invalid GPIO number:"+gpio);
		if(findPin(""+num)!=null) throw new Exception("Pin "+num+" is listed twice.");

		Properties p = new Properties();
		p.put("name",""+num);
		p.put("gpio",""+gpio);
		p.put("mode","read");
		p.put("modal","false");
		p.put("state","LOW");
		p.put("pull","down");
		p.put("changes","0");

		for(int x=1; x<tokens.length; x++) {
			String t = tokens[x].trim().toLowerCase();
			if(t.equals("read") || t.equals("in") || t.equals("input")) {
				p.put("mode","read");
			}
			else if(t.equals("write") || t.equals("out") || t.equals("output")) {
				p.put("mode","write");
			}
			else if(t.equals("high") || t.equals("1") || t.equals("on")) {
				p.put("state","HIGH");
			}
			else if(t.equals("low") || t.equals("0")) {
				p.put("state","LOW");
			}
			else if(t.indexOf("up")>=0) {
				p.put("pull","up");
			}
			else if(t.indexOf("down")>=0) {
				p.put("pull","down");
			}
			else if(t.equals("off") || t.equals("none")) {
				p.put("pull","off");
			}
			else if(t.equals("block") || t.equals("wait")) {
				p.put("modal","true");
			}
			else if(t.equals("")) {
				// Skip.
			}
			else {
				throw new Exception("Pin "+num+": unknown option '"+tokens[x]+"'");
			}
		}
		// Output pins never block, even when "block" is given.
		if(p.getProperty("mode").equals("write"))
			p.put("modal","false");
		p.put("blocking",p.getProperty("modal"));

		pins.addElement(p);
	}

	Properties findPin(String name) {
		for(int x=0; x<pins.size(); x++) {
			Properties p = (Properties)pins.elementAt(x);
			if(p.getProperty("name").equals(name)) return p;

		}
		return null;
	}

	int blockingCount() {
		int count = 0;
		for(int x=0; x<pins.size(); x++) {
			if(((Properties)pins.elementAt(x)).getProperty("blocking","").equals("true"))
				count++;
		}
		return count;
	}

	void stateChange(Properties p, String state) {
		p.put("state",state);
		p.put("blocking","false");
		p.put("changes",""+(Integer.parseInt(p.getProperty("changes","0"))+1));
		// Can go below zero, which the poll loop treats as satisfied.
		required_changes--;

		msg("State change for pin "+p.getProperty("name")+":"+state);
	}

	/**
	 * @param read_pins a list of Properties objects describing reading pins
	 * @return a Properties describing the pin states: numeric BCM GPIO = HIGH/LOW
	 */
	Properties readLevels(Vector read_pins) throws Exception {
		Properties levels = new Properties();

		// One command per pin when the template takes no pin list.
		if(cmd_read.indexOf("{pins}")<0 && cmd_read.indexOf("{pin_list}")<0) {
			for(int x=0; x<read_pins.size(); x++) {
				Vector one = new Vector();
				one.addElement(read_pins.elementAt(x));
				parseLevels(exec(fill(cmd_read,(Properties)read_pins.elementAt(x))),one,levels);
			}
		}
		else {
			// A single command for all the pins
			String gpios = "";
			for(int x=0; x<read_pins.size(); x++)
				gpios += (x > 0 ? "," : "")+((Properties)read_pins.elementAt(x)).getProperty("gpio");
			// The single command takes every other placeholder from the first pin. {pins} becomes
			// "17,27", and a bare {pin_list} token becomes the separate arguments "17" and "27".
			String args[] = fill(cmd_read,(Properties)read_pins.elementAt(0));
			Vector all = new Vector();
			for(int x=0; x<args.length; x++) {
				if(args[x].equals("{pin_list}"))
					all.addAll(Arrays.asList(gpios.split(",")));
				else
					all.addElement(com.branevik.client.Common.replace_str(args[x],"{pins}",gpios));
			}
			parseLevels(exec((String[])all.toArray(new String[]{})),read_pins,levels);
		}

		return levels;
	}

	/**
	 * Parse the results of any of the possible internal/external commands to determine the read pin states.
	 */
	static void parseLevels(String output, Vector read_pins, Properties levels) {
		// Format 1: "17: ip pd | lo // ..." (pinctrl get formatting)
		String[] lines = output.split("[\\r\\n]+");
		boolean found = false;
		for(int x=0; x<lines.length; x++) {
			Matcher m = PINCTRL_LINE.matcher(lines[x]);
			// If any pinctrl line matches, the other formats are not tried.
			if(m.find()) {
				// Found one entry, GPIO number and hi/lo
				levels.put(""+Integer.parseInt(m.group(1)),(m.group(2).equalsIgnoreCase("hi") ? "HIGH" : "LOW"));
				found = true;
			}
		}
		if(found) return;

		// Format 2: "GPIO-#"=active/inactive (gpioget formatting)
		Matcher m = GPIOD_PAIR.matcher(output);
		int index = 0;
		while(m.find()) {
			// Found one entry, format "GPIO-#"=active/inactive
			String level = (m.group(2).equalsIgnoreCase("active") || m.group(2).equals("1")) ? "HIGH" : "LOW";
			String id = m.group(1).replaceAll("(?i)^gpio","");
			// A non-numeric name such as "BUTTON"=active takes the GPIO of the read pin at the
			// same position.
			if(!id.matches("\\d+")) {
				// Without a numeric id, take the pin by position.
				if(index < read_pins.size())
					id = ((Properties)read_pins.elementAt(index)).getProperty("gpio");
			}
			levels.put(""+Integer.parseInt(id),level);
			index++;
			found = true;
		}
		if(found) return;

		// Format 3: plain "x x x" values in pin order, 1=HIGH and 0=LOW
		String values[] = output.trim().split("\\s+");
		// Values beyond the read pin count are ignored. A token other than 0 or 1 sets nothing but
		// still uses up its position.
		for(int x=0; x<values.length && x<read_pins.size(); x++) {
			if(values[x].equals("1") || values[x].equals("0")) {
				levels.put(((Properties)read_pins.elementAt(x)).getProperty("gpio"),values[x].equals("1") ? "HIGH" : "LOW");
			}
		}
	}

	/**
	 * Given a pin command and the properties of one pin, return an array of all
	 * the tokens in that command.
	 */
	static String[] fill(String template, Properties p) {
		// Only "HIGH" drives high, so any other state drives low.
		boolean high = p.getProperty("state","LOW").equals("HIGH");
		String pull = p.getProperty("pull","down");

		// Command with all the tokens/placeholders filled out.
		String[] args = template.trim().split("\\s+");
		for(int x=0; x<args.length; x++) {
			String a = args[x];
			a = com.branevik.client.Common.replace_str(a,"{pin}",p.getProperty("gpio"));
			a = com.branevik.client.Common.replace_str(a,"{value}",high ? "1" : "0");
			a = com.branevik.client.Common.replace_str(a,"{drive}",high ? "dh" : "dl");
			// "up" maps to pu, "down" to pd and anything else to pn. {bias} follows the same rule.
			a = com.branevik.client.Common.replace_str(a,"{pull}",pull.equals("up") ? "pu" : (pull.equals("down") ? "pd" : "pn"));
			a = com.branevik.client.Common.replace_str(a,"{bias}",pull.equals("up") ? "pull-up" : (pull.equals("down") ? "pull-down" : "disable"));
			args[x] = a;
		}
		return args;
	}

	/**
	 * Execute the given command and return its output, 10 seconds to run.
	 */
	static String exec(String[] args) throws Exception {
		Process proc = new ProcessBuilder(args).redirectErrorStream(true).start();
		// Stdin is closed so a command cannot wait for input. Stderr is merged so errors show up
		// in the output.
		proc.getOutputStream().close();
		if(!proc.waitFor(10,TimeUnit.SECONDS)) {
			proc.destroyForcibly();
			throw new Exception("Timed out: "+String.join(" ",args));
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream in = proc.getInputStream();
		byte[] b = new byte[4096];
		int bytes_read = 0;
		while( (bytes_read = in.read(b)) >= 0) {
			baos.write(b, 0, bytes_read);
		}
		in.close();
		String output = new String(baos.toByteArray(),"UTF8");

		// A non-zero exit is an error that includes the command and its output.
		if(proc.exitValue() != 0) throw new Exception("Exit code "+proc.exitValue()+" from: "+String.join(" ",args) + " : "+output.trim());
		return output;
	}
}
