/*
 * Shows news stories from a conf.dat file beside the applet code as a typewriter animation that
 * reveals one character at a time, and opens a story's url when its body text is clicked. init
 * reads applet parameters and the file into news_group, a flat list holding for each story a " "
 * marker, the caption and the wrapped body lines, plus parallel vectors of captions, hit
 * rectangles, unshifted copies of those rectangles and urls. The run thread advances index, the
 * count of characters shown, works out the scroll offset, moves the rectangles to match and
 * repaints. update draws the first index characters into an offscreen image. Mouse events set
 * select_index, which update paints in the rollover color and mouse_pressed turns into a url.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public class typewriter extends Applet implements Runnable {
	String message; //string to display
	int message_pos, caption_pos; //positions to (re)start displays
	/**
	 * offset is the vertical shift added to every drawn line; run sets it to a negative value so
	 * that the newest line stays inside the applet.
	 */
	int index, offset, select_index=-1; //number of chars onscreen, pixel offset
	Vector all_urls = new Vector(); //urls for each news story
	Vector all_news = new Vector(); //news stories
	Vector all_caps = new Vector(); //title for news stories
	Vector all_rects = new Vector(); //hot regions for news stories
	/**
	 * run rebuilds each all_rects y from these copies plus offset on every tick, so the scroll
	 * never accumulates.
	 */
	Vector back_rects = new Vector(); //reference orig. rects for news stories
	/**
	 * Entries come in the order marker, caption, body lines; update and run treat the entry after
	 * a " " as a caption and count markers to know which story they are in.
	 */
	Vector news_group = new Vector(); //temp place to store all news stories
	Color bgcolor = new Color(138,164,154);
	Color txt_fgcolor = new Color(0,0,255);
	Font txt_font = new Font ("serif", Font.PLAIN, 14);
	Color cap_fgcolor = new Color(255,0,0);
	Font cap_font = new Font ("serif", Font.PLAIN, 22);
	Color bdcolor = new Color(0,0,255);
	Color mocolor = Color.pink;
	int speed = 40;
	int delay = 2000;
	String window = "_self";
	int font_size = 26;
	FontMetrics fm;
	boolean mouse_in = false;
	int max_select_index;
	/**
	 * total_chars counts every character in news_group, one per marker included, so run knows when
	 * the whole text has been typed.
	 */
	int total_height, total_chars, nor_h, nor_a, cap_h, cap_a;
	Color prev_color, curr_color;
	boolean first=true, begin=true, done=true;
	Dimension d;
	Dimension offDimension;
    Image offImage;
    Graphics offGraphics;
	Point mouse_point;
	Thread display;
	
	public void init() {
		String param;
		Color color;
		Font font;
		 
		index = 0;
		 
		try{
			// A missing parameter makes indexOf throw and the catch exits as well; the applet runs
			// only if notice holds both phrases and license is exactly Demo.
			param = getParameter("notice"); //notice and license parameters must match or the applet exits
			if (param.indexOf ("Example Software") < 0)
				System.exit(0);
			if (param.indexOf ("Copyright") < 0)
				System.exit(0);
			if (!getParameter("license").equals("Demo"))
				System.exit(0);
		}
		catch(Exception e) {System.exit(0);}
		
		color = get_color ("bgcolor");  //color for background
		if (color != null) bgcolor = color;
		color = get_color("cap_fgcolor"); //color for captions
		if (color != null) cap_fgcolor = color;
		color = get_color ("txt_fgcolor"); //color for text
		if (color != null) txt_fgcolor = color;
		color = get_color("bdcolor"); //color for border
		if (color != null) bdcolor = color;
		color = get_color("mocolor"); //color for rollovers
		if (color != null) mocolor = color;
		 
		font = get_font ("txt_font");  //font for text
		if (font != null) txt_font = font;
		font = get_font("cap_font"); //font for captions
		if (font != null) cap_font = font;

		try { //delay between each letter
			param = getParameter("speed");
			// Spaces are stripped first; a missing or non-numeric value keeps the default of 40 ms
			// per character.
			speed = new Integer(remove_space(param)).intValue();
		}
		catch (Exception e) {}

		try{ //target window, 
			param = getParameter("window");
			if (param != null) window = param;
		}
		catch (Exception e) {}
	
		setBackground (bgcolor);
		fm = getToolkit().getFontMetrics(txt_font);
		nor_h = fm.getHeight();
		nor_a = fm.getAscent();
		
		fm = getToolkit().getFontMetrics(cap_font);
		cap_h = fm.getHeight();
		cap_a = fm.getAscent();

		// If the file cannot be opened dis stays null, the first readLine throws, the catch prints
		// it, and no stories are loaded.
		DataInputStream dis = null;
		try{ //read valuse from conf.dat
			URL conf_url = new URL(getCodeBase(), "conf.dat");
			InputStream is = conf_url.openStream();
			dis = new DataInputStream (is);
		}
		catch (Exception e){}
		
		try{
			String val, name;

			val = dis.readLine();
			while (val != null){
				// Only lines holding "<news " are stories; name is cut forward at each attribute,
				// so caption, content and url must appear in that order.
				index = val.indexOf ("<news ");
				if (index >= 0){
					news_group.addElement (new String (" "));
					// The marker entry takes one text line of height and counts as one character,
					// matching how run and update step over it.
					total_height += nor_h;
					total_chars ++;
					
					name = val.substring (index + 5);
					index = name.lastIndexOf (">");
					name = name.substring (0, index);
					index = name.indexOf ("caption=");
					name = name.substring (index);//at title
					
					all_caps.addElement (get_next_string (name));
					news_group.addElement (get_next_string (name));
					// Captions add only their ascent, the same step update uses when drawing them.
					total_height += cap_a;
					total_chars += get_next_string (name).length();
								
					Rectangle rect = new Rectangle();
					rect.x= 6;
					// The hit rectangle for the body starts at the running height reached after
					// the caption.
					rect.y = total_height;
					
					
					int h = 0;
					index = name.indexOf ("content=");
					name = name.substring (index);
					Vector v = parse_words (get_next_string (name));
					v = parse_lines (v);
					
					for (int i=0; i<v.size(); i++){
						String temp = (String)v.elementAt(i);
						total_height += nor_h;
						total_chars += temp.length();
						h += nor_h;
						news_group.addElement (temp);
					}
					
					rect.height = h;
					// Width is the applet width at init time.
					rect.width = size().width;
					all_rects.addElement(rect);
					back_rects.addElement(new Rectangle (rect.x, rect.y, rect.width, rect.height));
					
					index = name.indexOf ("url=");
					name = name.substring(index);
					all_urls.addElement (parse_url(get_next_string (name)));
					
				}
				val = dis.readLine();
			}
		}
		catch (Exception e){
			System.out.println (e);
		}
		try {dis.close();} catch (Exception e){}
		
		index = 0;
		mouse_point = new Point (-1, -1);
		
	}

	public String get_next_string (String tag){
		// Returns the text between the first two double quotes; with fewer than two quotes the
		// second substring throws, which in init stops reading the rest of the file.
		tag = tag.substring(tag.indexOf('"') +1);
		tag = tag.substring(0, tag.indexOf('"'));
		return tag;
	}
	
	public boolean handleEvent(Event e){
		switch (e.id)
        {
            case Event.MOUSE_DOWN:
            	mouse_pressed (e);
            	break;
            case Event.MOUSE_EXIT:
            	mouse_in = false;
            	select_index = -1;
            	Thread.yield();
            	mouse_point = new Point (-1,-1);
            	repaint();
				display.resume();
            	break;            
            case Event.MOUSE_MOVE:
            	select_index = -1;
            	// The first rectangle under the pointer wins, but only among stories whose marker
            	// has already been typed.
            	for (int i=0; i< all_rects.size(); i++){
            		Rectangle temp = (Rectangle)all_rects.elementAt(i);
            		if (temp.inside (e.x, e.y)){
            			// Only stories below max_select_index, the number of markers typed so far,
            			// can be selected.
            			if (i < max_select_index){
            				select_index = i;
            				break;
            			}
            		}
            	}
            	mouse_point = new Point (e.x, e.y);
            	Thread.yield();
            	repaint();
				display.resume();
            	break;
            case Event.MOUSE_ENTER:
            	// Same as a move, except select_index is not cleared first.
            	for (int i=0; i< all_rects.size(); i++){
            		Rectangle temp = (Rectangle)all_rects.elementAt(i);
            		if (temp.inside (e.x, e.y)){
            			if (i < max_select_index){
            				select_index = i;
            				break;
            			}
            		}
            	}
            	mouse_point = new Point (e.x, e.y);
            	Thread.yield();
            	repaint();
				display.resume();
       		break;
		}
        return super.handleEvent(e);
	}
	
	public void mouse_pressed (Event e){
		//called when user clicks on screen
		if (select_index < 0 || select_index >= all_urls.size()) return;
		mouse_point = new Point (e.x, e.y);
		// all_urls and all_rects are filled in the same order, so the selected rectangle index
		// picks its story's url.
		String target = (String)all_urls.elementAt (select_index);
		
		URL url = null;
		try {
			// A malformed url is dropped silently.
			url = new URL(target);
			getAppletContext().showDocument(url, window);
		}
		catch (Exception e1) {}
	}

	public String parse_url (String temp){
		// Absolute urls are returned untouched; only relative ones are stripped of spaces and
		// resolved against the code base.
		if (temp.indexOf ("://") >= 0) return temp;
		URL url = null;
		try{
			url = getCodeBase();
		}
		catch (Exception e){
		}
		// getAuthority includes any port, e.g. host:8080.
		String server = url.getProtocol() + "://" + url.getAuthority();
		String file = url.getFile();
		temp = remove_space (temp);
		if (temp.startsWith("/"))
			return server + temp;
		
		// With code base file /a/b/ and "../x.html": the loop strips "../" and cuts file to /a/b,
		// then the extra cut gives /a, so the result is server/a/x.html.
		if (temp.startsWith("../")){
			int slash_pos = temp.indexOf("../");
			while (slash_pos >= 0){
				temp = temp.substring (slash_pos + 3);
				file = file.substring(0, Math.max(0, file.lastIndexOf("/")));
				slash_pos = temp.indexOf("../");
			}
			file = file.substring(0, Math.max(0, file.lastIndexOf("/")));
			return server + file + "/" +temp;
		}
		// Plain relative names keep the code base directory, e.g. /a/b/ plus x.html gives
		// server/a/b/x.html.
		file = file.substring (0, file.lastIndexOf("/")+1);
		return server + file + temp;
	}
	
	/**
	 * Splits on single spaces; two spaces in a row yield an empty word, and an empty string yields
	 * one empty word.
	 */
	public Vector parse_words (String temp){
		Vector v = new Vector();
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < temp.length()){
			char c = temp.charAt(i);
			if (c == ' ')
			{
				v.addElement(new String (sb));
				sb = new StringBuffer ();
			}
			else
				sb.append (c);
			i++;

		}
		v.addElement(new String (sb));
		return v;
	}
	
	public void paint(Graphics g)
    {	
        update(g);
        }
        
    public void update (Graphics g){
		//called to draw screen
    	Vector news_now = new Vector();
    	int chars = 0;
    	int i = 0;
    	
    	// Takes whole entries until the one holding character index, which is cut to the remaining
    	// count. Example: entries " ", "Hi", "abc" with index 4 give " ", "Hi", "a".
    	while (chars <= index && i < news_group.size()){
    		String temp = (String)news_group.elementAt(i);
    		if (temp.length() >= index - chars){
    			news_now.addElement (temp.substring (0, index - chars));
    			break;
    		}
    		chars += temp.length();
    		news_now.addElement (temp);
    		i++;
    	}
    	
    	d = size();
    	// The offscreen image is made once, on the first paint, at the size current then.
    	if (offDimension == null)
        {
            offDimension = size();
            offImage = createImage(d.width, d.height);
            offGraphics = offImage.getGraphics();
        }
    	offGraphics.clearRect (0, 0, d.width, d.height);
    	offGraphics.setColor (bdcolor);
        offGraphics.drawRect (0,0,d.width-1, d.height-1);

        // i is the baseline y, starting at offset and stepping down one line per entry.
        i = offset;
        int j = 0;
        boolean cap = false;
        
        for (int k=0; k<news_now.size(); k++){
   			String temp = (String)news_now.elementAt(k);
   			if (k == news_now.size()-1 && index != total_chars)
   				temp = temp + " ";
 			if (cap == false){
				i+=nor_h;
				// j counts markers passed and is raised after each marker, so body lines of story
				// j-1 get the rollover color.
				if (j-1 == select_index && select_index >= 0)
					offGraphics.setColor (mocolor);
				else
					offGraphics.setColor (txt_fgcolor);
				offGraphics.setFont(txt_font);
				offGraphics.drawString (temp, 6, i);
			}
			else{
				i += cap_a;
				offGraphics.setFont (cap_font);
				offGraphics.setColor (cap_fgcolor);
				offGraphics.drawString (temp, 6, i);
			}
			// A marker entry makes the next entry draw as a caption.
			if (temp.equals(" ")){
    			cap = true;
    			j++;
    		}
    		else 
    			cap = false;
    	}   	
    	g.drawImage (offImage, 0, 0, this);
	
	}
	
	public String remove_space (String param){
		StringBuffer sb = new StringBuffer();
		for (int i=0; i< param.length(); i++){
			char c = param.charAt (i);
			if (c != ' ') sb.append(c);
		}
		return new String (sb);
	}
	
	public void run(){
		index = 1;
		int i;
		boolean cap = false;
		
		
		while (display != null){
			select_index = -1;
			int chars = 0;
			int height = 0;
			max_select_index = 0;
			// Sums line heights up to the entry holding character index, counting markers into
			// max_select_index as it goes.
			for (i=0; i < news_group.size(); i++){
				String temp = (String)news_group.elementAt(i);
				if (cap == false)
					height += nor_h;
				else
					height += cap_a;
    			if (temp.equals(" ")){
    				cap = true;
    				max_select_index ++;
    			}
    			else 
					cap = false;
				chars += temp.length();
				if (chars >= index){
					break;
				}
			}		
			
			// When the text fits, offset -nor_h puts the marker's baseline at 0, above view;
			// otherwise the text is lifted by its overflow so the newest line sits at the bottom.
			if (height <= size().height) //text still fits on screen
				offset = -nor_h;
			else
				offset = size().height - height - nor_h;
			select_index = -1;
			for (i=0; i<all_rects.size(); i++){
				Rectangle temp = (Rectangle)all_rects.elementAt(i);
				temp.y = ((Rectangle)back_rects.elementAt (i)).y+offset;
				all_rects.setElementAt (temp, i);
				// Keeps a selection under a still pointer as the text scrolls; the (-1,-1) point
				// set on exit never matches the positive check.
				if (temp.inside (mouse_point.x, mouse_point.y))
				if (mouse_point.x > 0 && mouse_point.y > 0 && i < max_select_index)
					select_index = i;
			}
			repaint();
			
			try {Thread.sleep(speed);} catch (Exception e){};
			
			index++;
			// Wrapping to 1 restarts the typing from the top, after the whole text has shown for delay.
			if (index > total_chars) {index =1; try {Thread.sleep(delay);} catch (Exception e){};}
		}
	}

	public void start(){
		if(display == null) {
			display = new Thread (this);
			display.start();
		}
	}
	
	public void stop () {
		// run checks display each pass, so clearing it ends the loop after the current pass; start
		// then creates a fresh thread.
		display = null;
	}

	/**
	 * Expects "r,g,b", e.g. "255, 0,128"; a missing parameter, fewer than three parts, a
	 * non-number or an out-of-range value all end in null, so init keeps its default.
	 */
	public Color get_color (String param_name){	
		String param;
		Integer red = null;
		Integer green = null;
		Integer blue = null;
	
		try{
			param = getParameter (param_name);
			StringTokenizer st = new StringTokenizer (param, ",");
			if (st.hasMoreTokens())
				red = new Integer(remove_space(st.nextToken()));				
			if (st.hasMoreTokens())
				green = new Integer(remove_space(st.nextToken()));				
			if (st.hasMoreTokens())
				blue = new Integer(remove_space(st.nextToken()));				
			return new Color(red.intValue(), green.intValue(), blue.intValue());
		}
		catch (Exception e){
		}
		return null;
	}
	
	/**
	 * Expects "name,STYLE,size", e.g. "serif,BOLD,18"; only exact BOLD or ITALIC change the style,
	 * and spaces are removed from the name too.
	 */
	public Font get_font (String param_name){	
		String param;
		
		try{
			param = getParameter (param_name);
			StringTokenizer st = new StringTokenizer (param, ",");
			String font_name = null, font_style_name = null;
			Integer font_size = null;
			if (st.hasMoreTokens())
				font_name = new String (remove_space(st.nextToken()));				
			if (st.hasMoreTokens())
				font_style_name = new String (remove_space(st.nextToken()));				
			if (st.hasMoreTokens())
				font_size = new Integer(remove_space(st.nextToken()));				
			int font_val = Font.PLAIN;
			if (font_style_name.equals ("BOLD"))
				font_val = Font.BOLD;
			else if (font_style_name.equals ("ITALIC"))
				font_val = Font.ITALIC;
			return new Font(font_name, font_val, font_size.intValue());
		}
		catch (Exception e){
		}
		return null;
	}
	
	/**
	 * Greedy wrap to width minus 8 pixels of margin; it also overwrites the shared fm with text
	 * font metrics.
	 */
	public Vector parse_lines (Vector v){
		d = size();
		Vector lines = new Vector();
		int i = 0;
		fm = getToolkit().getFontMetrics(txt_font);
		
		StringBuffer sb = new StringBuffer();
		while (i < v.size()){
			String temp = (String)v.elementAt(i);
			sb.append (temp);
			int length = fm.stringWidth (sb.toString ());
			int next_length = -1;
			// next_length stays -1 for the last word, so the first branch never closes a line on
			// it.
			if (i < v.size()-1){
				temp = (String)v.elementAt(i+1);
				StringBuffer next_track = new StringBuffer (sb.toString());
				next_track.append (" ");
				next_track.append (temp);
				next_length = fm.stringWidth (next_track.toString ());
			}
			// A line is closed when the words so far fit but adding the next word would not.
			if (length <= d.width - 8 && next_length >= d.width - 8&& i < v.size()){
				lines.addElement(new String (sb));
				sb = new StringBuffer ();
			}
			else if (length <= d.width - 8 && i == v.size() -1 ){
				lines.addElement(new String (sb));
				sb = new StringBuffer ();
				break;
			}
			else if (length >= d.width - 8){
				//word too long for the line: hyphenate at the widest fitting prefix
				String track = new String (sb);
				// l starts one below the length, so at least one character is carried; the empty
				// prefix always fits, which leaves "-" alone on the line at worst.
				for (int l= track.length() - 1; l >= 0; l--){
					String temp_track = track.substring (0, l);
					if (fm.stringWidth (temp_track) <= d.width - 8){
						lines.addElement(temp_track+"-");
						sb = new StringBuffer (track.substring(l));
						sb.append (" ");
						break;
					}
				}		
			}
			else {
				sb.append(" ");
			}
			i++;
		}
		// Catches text still waiting in sb, such as the carried part of a split last word,
		// dropping its trailing space.
		if (sb.length() > 0) lines.addElement(sb.toString().trim()); //remainder of a cut last word
		return lines;
	}
	
}
