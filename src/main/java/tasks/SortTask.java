/*
 * Sorts the items that match the source filter by one property and appends the non-matching items
 * after them in their original order. run splits the input into newItems and otherItems and strips
 * braces from sort_variable. It then sorts with the comparator from comparator when newItems is an
 * on-disk ItemList, or with an in-place swap loop otherwise. Both paths read sort_direction and
 * sort_type, treat blank values as 0 in numeric mode, and compare as long when neither value has a
 * dot, else as float.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.job.items.ItemList;

import java.util.Comparator;
import java.util.Properties;
import java.util.Vector;

public class SortTask extends Task
	{
	public SortTask(Properties prefs, Vector items, Properties info, Vector threads)
		{
		super(prefs, items, info, threads);
		}

	/**
	 * Runs the sort directly on the calling thread and returns null.
	 */
	public Task go()
		{
		run();
		return null;
		}

	Comparator comparator(final String key)
		{
		// Any direction other than ascending, in any case, sorts descending.
		final boolean ascending = prefs.getProperty("sort_direction").equalsIgnoreCase("ascending");
		final boolean text = prefs.getProperty("sort_type", "").equalsIgnoreCase("text");

		return new Comparator()
			{
			public int compare(Object o1, Object o2)
				{
				String s1 = ((Properties) o1).getProperty(key, "").trim();
				String s2 = ((Properties) o2).getProperty(key, "").trim();
				int c;
				if(text)
					c = s1.compareTo(s2);
				else
					{
					// A blank or missing value counts as 0
					if(s1.equals(""))
						s1 = "0";
					if(s2.equals(""))
						s2 = "0";
					// Longs are used only when neither value has a dot, so 10 sorts after 9
					// numerically; 1.5 against 2 goes through float.
					if(s1.indexOf(".") < 0 && s2.indexOf(".") < 0)
						c = Long.compare(Long.parseLong(s1), Long.parseLong(s2));
					else
						c = Float.compare(Float.parseFloat(s1), Float.parseFloat(s2));
					}
				// Negating the result reverses the order for descending sorts.
				return ascending ? c : -c;
				}
			};
		}

	public void run()
		{
		Vector otherItems = null;
		try
			{
			otherItems = newList();
			for(int x = 0; x < items.size(); x++)
				{
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				if(Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0))
					newItems.addElement(item);
				else
					otherItems.addElement(item);
				Start.checkStatus(tracker, this);
				}

			String key = prefs.getProperty("sort_variable", "name");
			// A variable written as {size} is used as the plain key size.
			if(key.startsWith("{") && key.endsWith("}"))
				key = key.substring(1, key.length() - 1);

			if (newItems instanceof ItemList list && list.onDisk()){
				// On disk, use generated comparator
				newItems.sort(comparator(key));
			}else {
				// In memory
				for(int x = 0; x < newItems.size(); x++)
					{
					// Each later item that belongs before item1 is swapped into position x and
					// becomes the new item1, so position x ends with the extreme value. Ascending
					// 3,1,2 becomes 1,3,2 after x=0, then 1,2,3.
					Properties item1 = (Properties) newItems.elementAt(x);
					lastItem = item1;
					for(int xx = x; xx < newItems.size(); xx++)
						{
						Properties item2 = (Properties) newItems.elementAt(xx);
						lastItem = item2;
						String s1 = item1.getProperty(key, "").trim();
						String s2 = item2.getProperty(key, "").trim();
						// A blank or missing value counts as 0 in a numeric sort
						if(!prefs.getProperty("sort_type", "").equalsIgnoreCase("text"))
							{
							if(s1.equals(""))
								s1 = "0";
							if(s2.equals(""))
								s2 = "0";
							}
						boolean swap = false;
						// Ascending swaps when the later value is smaller; the descending branch
						// swaps when it is larger.
						if(prefs.getProperty("sort_direction").equalsIgnoreCase("ascending"))
							{
							if(prefs.getProperty("sort_type", "").equalsIgnoreCase("text"))
								{
								if(s2.compareTo(s1) < 0)
									swap = true;
								}
							else if(s1.indexOf(".") < 0 && s2.indexOf(".") < 0)
								{
								if(Long.parseLong(s2) < Long.parseLong(s1))
									swap = true;
								}
							else if(Float.parseFloat(s2) < Float.parseFloat(s1))
								swap = true;
							}
						else
							{
							if(prefs.getProperty("sort_type", "").equalsIgnoreCase("text"))
								{
								if(s2.compareTo(s1) > 0)
									swap = true;
								}
							else if(s1.indexOf(".") < 0 && s2.indexOf(".") < 0)
								{
								if(Long.parseLong(s2) > Long.parseLong(s1))
									swap = true;
								}
							else if(Float.parseFloat(s2) > Float.parseFloat(s1))
								swap = true;
							}
						if(swap)
							{
							newItems.setElementAt(item2, x);
							newItems.setElementAt(item1, xx);
							item1 = item2;
							}
						}
					}
			}
			// Non-matching items follow the sorted ones unchanged.
			newItems.addAll(otherItems);
			otherItems = null;
			// A stat is added only for the first item.
			if(newItems.size() > 0)
				addStat((Properties) newItems.elementAt(0), true);
			log(true, "true", lastItem);
			}
		catch(Exception e)
			{
			error = e;
			msg(e);
			log(false, e.toString(), null);
			// Non-matching items are still appended on error, so none are lost from the output.
			if(otherItems != null)
				newItems.addAll(otherItems);
			if(!inList(newItems, lastItem))
				newItems.addElement(lastItem);
			}
		}
	}
