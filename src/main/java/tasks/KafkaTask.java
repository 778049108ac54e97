/*
 * Publishes item data to a Kafka topic through BraneVikKafkaProducer. It loads the connection
 * config into prefs, logs it with password values masked, resolves the topic name against the
 * first item, and tests the connection. Each item passing sourceFilter is either sent as one
 * templated message, in custom-topic mode, which stops after that item and passes all items on, or
 * downloaded and sent in chunks keyed by chunk index. The producer is closed in a finally block.
 * On failure the cause chain is logged and the last item joins the output.
 */
package tasks;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;
import com.branevik.job.utils.BraneVikKafkaProducer;
import com.branevik.utils.fips.Fips;

import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

public class KafkaTask extends Task
{
	public KafkaTask(Properties prefs, Vector items, Properties info, Vector threads)
	{
		super(prefs, items, info, threads);
	}

    public Task go()
    {
        run();
        return null;
    }

	public void run()
    {
        if (Fips.on())
        {
            Fips.inForce("task.driver", "the Kafka task (its client library)");
        }
		try
        {
			try
			{
				// A failure to set the class loader is only logged; processing continues.
				Thread.currentThread().setContextClassLoader(com.branevik.client.Common.common_classLoader);
			}
			catch (Exception e)
			{
				msg(e);
			}
			VRL vrl;
			String path;
			Properties fake_item = null;
			// If a list has 0 items, then create a safe fake item for doTasks to run.
			if (items.size() == 0)
			{

				// The placeholder also gives the topic-name template an item to resolve against at
				// items.get(0).
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				items.addElement(fake_item);
			}

			msg("Starting kafka processing...");

			msg("Loading kafka config...");

			java.util.Properties props = new Properties();	
			BraneVikKafkaProducer.loadConfig(prefs);
			// props is replaced by the Properties found in prefs under kafka_connection_config
			// after loadConfig(prefs) has run.
			props = (Properties) prefs.get("kafka_connection_config");
			
			msg("Initializing Kafka producer...");
			msg("KafkaTask: Kafka properties:");
			java.util.Enumeration keys = props.keys();
			while (keys.hasMoreElements())
			{
				Object key = keys.nextElement();
				String value = props.getProperty(key.toString());
				// For sasl.jaas.config, everything from "password=" on becomes password=****"; for
				// example ... password="x"; is logged as ... password=****". Any other key
				// containing "password", ignoring case, is masked completely.
				if (key.equals("sasl.jaas.config"))
				{
					if (value.contains("password="))
					{
						value = value.substring(0, value.indexOf("password=")) + "password=****\"";
					}
				}
				else if (value != null && key.toString().toLowerCase().indexOf("password") >= 0)
				{
					// Keep other password settings out of the log
					value = "****";
				}
				msg("Kafka Config -> " + key + " = " + value);
			}

			// The topic name is resolved once, from the first item, and used for every item.
			String topic_name = replace_vars_line(prefs.getProperty("kafka_topic_name", "test"), (Properties) items.get(0), info);
			props.put("kafka_topic_name", topic_name);
			msg("Kafka Config -> kafka_topic_name = " + topic_name);
			msg("Kafka Config -> kafka_costum_topic = " + prefs.getProperty("kafka_costum_topic", "false"));

			BraneVikKafkaProducer producer = new BraneVikKafkaProducer(prefs,getTaskTools());

			msg("Processing items with kafka...");

			try {
				producer.testConnection();
				for (int x = 0; x < items.size(); x++)
				{
					QualaLor.Start.checkStatus(tracker, this);
					Properties item = (Properties) items.elementAt(x);
					lastItem = item;
					String url = item.getProperty("url");
					if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0) == false)
					{
						continue;
					}
					QualaLor.Start.checkStatus(tracker, this);
					vrl = new VRL(url);
					// In custom-topic mode the first matching item sends one message built from
					// the key and message templates, encoded as UTF-8, and the loop ends.
					if(prefs.getProperty("kafka_costum_topic", "false").equals("true")) {
						msg("KafkaTask one item only...");
						
						producer.sendData(topic_name, 
								replace_vars_line(prefs.getProperty("kafka_message_key", ""), item, info), 
								replace_vars_line(prefs.getProperty("kafka_topic_message", ""), item, info).getBytes("UTF8"));
						
						newItems = items;
						break;
					}
	
					path = vrl.getPath();
					// Paths ending in "/" are skipped as folders.
					if (path.endsWith("/"))
					{
						continue;
					}
					
					msg("KafkaTask item :" + vrl.safe());
					GenericClient.copyConnectionItems(item);
					GenericClient c = getClient(vrl, prefs, item);

					QualaLor.Start.checkStatus(tracker, this);
					InputStream in = null;
					try
					{
						in = c.download(path, 0, -1, true);
						// Each read is sent as its own message keyed "0", "1", ... and trimmed to
						// the bytes read. A 150000-byte file read in full buffers gives chunks of
						// 65535, 65535 and 18930.
						byte b[] = new byte[65535];
						int bytesRead = 0;
						int count = 0;
						while (bytesRead >= 0)
						{
							QualaLor.Start.checkStatus(tracker, this);
							bytesRead = in.read(b);
							if (bytesRead > 0)
							{
								producer.sendData(topic_name, "" + count, java.util.Arrays.copyOf(b, bytesRead));
								count++;
							}
						}
						in.close();
					}
					catch (Exception e)
					{
						// An error whose text contains "exists", ignoring case, is swallowed, and
						// the item is still logged and counted as a success.
						if (("" + e).toLowerCase().indexOf("exists") < 0)
						{
							throw e;
						}
					}
					finally
					{
						if (in != null)
						{
							try
							{
								in.close();
							}
							catch (Exception e2)
							{
							}
						}
						c.logout();
					}
					log(true, "true", item);
					addStat(item, true);
					this.newItems.add(item);
					
					// With process_first set, processing ends after the first item sent.
					if (prefs.getProperty("process_first", "false").equals("true"))
					{
						break;
					}
				}
				msg("Finished processing items with kafka...");
			} finally {
				producer.close();
			}
		}
		catch (Exception e)
		{
			error = e;
			String error_message = "" + e;
			// Logs up to four causes below the error. A cause that is not an Exception makes the
			// cast fail, and that failure is logged instead.
			if (this.error.getCause() != null)
			{
				try
				{
					Exception exception = (Exception) this.error.getCause();
					for (int x = 0; x < 4; x++)
					{
						msg(exception);
						if (exception.getCause() == null)
						{
							break;
						}
						exception = (Exception) exception.getCause();
					}
				}
				catch (Exception ee)
				{
					msg(ee);
				}
			}
			drainLog(true);
			msg(e);
			msg(error_message);
			log(false, e.toString(), null);
            if (inList(newItems, lastItem) == false)
            {
                this.newItems.addElement(lastItem);
            }
        }
	}
}
