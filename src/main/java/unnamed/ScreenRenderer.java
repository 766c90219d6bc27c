package unnamed;

import com.ea.simsdj.main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class ScreenRenderer {
	
	// global data
	main	midlet;			// parent MIDlet
	public	Graphics	g = null;				// cache to low level GUI stuff
	private	Font		font;

	// local data
	public	int			loadState = 0;

	AudioPlayer		audio	= new AudioPlayer();
	
	boolean	ready = false;
		
	String	text;
	String	baseUrl;		// game's base url
	String	channel;		// game's channel
	String	url;			//download phone url
	
	boolean enabled = true;
	
	int	width, height;		// cache a few often used values

	int	spacing;
	
	int	keyState;		// key state, cleared at start-up
	int	bufferSize;		// number of image slots, passed to initBuffer
	
	byte buffer[]      = new byte[256];
	byte    tagBuffer[] = new byte[3];
	
	private byte[] digits   = new byte[16];
	
	MenuCursor clipRect = new MenuCursor(this);
	
	int[][] pairs = new int[40][2];
	int     pending;

    final int applyFont( int fontType )
    { 	
       	// When TextUtil has a font, that font is used and fontType is ignored.
       	if (TextUtil.isReady())
		{
       		font = TextUtil.font;
       		// counter is the line advance that drawText uses for each newline.
       		TextUtil.lineHeight = font.getHeight();
		}
    	else
    	{	
			int face, style, size;
			// determine the font's face
			     if( (fontType & 2) == 2 )face = Font.FACE_PROPORTIONAL;
			else if( (fontType & 4) == 4 )face = Font.FACE_MONOSPACE;
			else                          face = Font.FACE_SYSTEM;
	
			// determine the font's style
			      style  = 0;
			if( (fontType & 0x10) == 0x10 )style |= Font.STYLE_ITALIC;
			if( (fontType & 0x40) == 0x40 )style |= Font.STYLE_UNDERLINED;
			     // Without bit 0x20 the style is reset to plain, so the italic and underline bits
			     // only take effect together with bold.
			     if( (fontType & 0x20) == 0x20 )style |= Font.STYLE_BOLD; 
			else style  = Font.STYLE_PLAIN;
	
			// determine the font's size
			     if( (fontType & 0x100) == 0x100 )size = Font.SIZE_MEDIUM;
			else if( (fontType & 0x200) == 0x200 )size = Font.SIZE_LARGE;
			else                                  size = Font.SIZE_SMALL;
	
			font = Font.getFont( face, style, size );
    	}
		if( g != null )g.setFont( font );
		return font.getHeight();
    	
    }
	
	final void drawText( int x, int y, char ch[], int color, int offX )
	{

        g.setColor(color);
        
        int penX=x;
        int penY=y;
        
        // use the sub-screen clipping

        if((TextUtil.screenId==25 || TextUtil.screenId==26)
        		&& offX!=104 && offX !=0 && penX>40) {
        	g.setClip(70, 23, width, 277);
        }
        	
        	
        if((TextUtil.screenId==15||TextUtil.screenId==13||TextUtil.screenId==17)
        		&& offX!=104)
        	g.setClip(0,0,width,height);
        
        		
		g.setColor(color);

		applyFont(0);

        // clip from the text origin when no offset is given
        if(offX==0)
        	g.setClip(x, y, 240, 320);

		for( int k=0; k<ch.length; k++ )
		{	
			// The newline itself is below 32, so after moving to the next line it is skipped
			// rather than drawn.
			if( ch[k] == '\n' )
			{
				penY += TextUtil.lineHeight;
				penX  = x;
			}
			if( ch[k] == (char)0 )break;	// end of string
			if( ch[k] < 32   )continue;	// skip non visible characters

			g.drawChar( ch[k], penX, penY, Graphics.TOP | Graphics.LEFT );

			// The advance uses TextUtil.font and TextUtil.spacing, not the font set on g.
			penX += TextUtil.font.charWidth( ch[k] ) + TextUtil.spacing;
		}
       
        
        if (TextUtil.screenId==3 )// yes/no soft key labels
        {
            // The clip is reset so that any clip set above cannot cut off the labels.
            g.setClip(0, 0, 240, 320);
            // Anchor 36 is BOTTOM|LEFT (32+4) and anchor 40 below is BOTTOM|RIGHT (32+8), so the
            // labels sit in the bottom corners.
            g.drawString("是",0, 320,36);
            g.drawString("否",240, 320,40);
            	
        }
        


		return;
	}

	final int measureText(byte bytes[], int begin, int len) {
	    ByteArrayOutputStream output = new ByteArrayOutputStream(len);
	    output.write(bytes, begin, len);
	    return this.font.stringWidth(output.toString());
	}
	
	// draw an image, or a mirrored region of it, clipped to the clip rect
	final void drawImageClipped( ImageFrame    image, MenuCursor    cursor, Offset    origin, boolean flipped )
	{
		if(!flipped )
		{
			// When not flipped, origin becomes the image's top-left draw position, which is the
			// cursor position minus the origin offset.
			origin.x  = cursor.x  - origin.x;
			origin.y = cursor.y   - origin.y;
		}
		
		int diff;
		
		// The four MenuCursor fields act as a rectangle: x, y, width and height.
		// These four lines trim the cursor rectangle
		// to clipRect. For example, clip x=10 and cursor x=4, w=20 give diff 6, so the cursor
		// becomes x=10, w=14.
		if(( diff = clipRect.x - cursor.x ) > 0 ){ cursor.width -= diff; cursor.x = clipRect.x; }
		if(( diff = ( clipRect.x + clipRect.width ) - ( cursor.x + cursor.width ) ) < 0 )cursor.width += diff;

		if(( diff = clipRect.y - cursor.y ) > 0 ){ cursor.height -= diff; cursor.y = clipRect.y; }
		if(( diff = ( clipRect.y + clipRect.height ) - ( cursor.y + cursor.height ) ) < 0 )cursor.height += diff;
		
		boolean
		visible = true;
		// After trimming, a rectangle with no width or height draws nothing.
		if( cursor.width > 0 && cursor.height > 0 )
		{
    		int x = cursor.x, y = cursor.y, w = cursor.width, h = cursor.height;
			
			if(      clipRect.width > 0 && clipRect.height > 0 )
			{
				if( x < clipRect.x + clipRect.width && y < clipRect.y + clipRect.height )
				{
					if( w == 0 )w = width;
					if( h == 0 )h = height;
					
					if( x + w < clipRect.x || y + h < clipRect.y )
					{
						visible = false;
					}
					else
					{
						if(  x < clipRect.x              ){ w += x - clipRect.x; x = 0; }
						if(  y < clipRect.y               ){ h += y - clipRect.y; y = 0; }
						if(( x + w ) >= clipRect.x + clipRect.width )  w -= ( x + w ) - ( clipRect.x + clipRect.width );
						if(( y + h ) >= clipRect.y + clipRect.height  )  h -= ( y + h ) - ( clipRect.y + clipRect.height  );
	
						g.setClip( x, y, w, h );
					}
				}
				else
				{
					visible = false;
				}
			}
			else
			{
				visible = false;
			}
			if( visible )
			{
				// The flipped path draws only the cursor-sized region, mirrored, at the cursor
				// position.
				if( !flipped )g.drawImage(image.image, origin.x, origin.y, Graphics.TOP | Graphics.LEFT );
				else    g.drawRegion(image.image, origin.x, origin.y, cursor.width, cursor.height, Sprite.TRANS_MIRROR, cursor.x, cursor.y, Graphics.TOP | Graphics.LEFT );
			}
		}
	}

	// load an image
	static boolean loadImage( byte data[], int offset, int len, ImageFrame image )
	{
		if(  data == null )return false;
		
		image.image = Image.createImage( data, offset, len );
		
		if(   image.image == null )return false;
		
		image.frameWidth  = image.image.getWidth();
		image.frameHeight = image.image.getHeight();
		
		return true;
	}
	
	// true when the host can make a MIDI player
	final boolean isSoundSupported()
	{
		// the smallest Standard MIDI file: the header and one track holding only end-of-track
		byte midi[] = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
		                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte)0xFF, 0x2F, 0 };
		try
		{
			// Some hosts return null rather than throw for a type they cannot play, and a new
			// Player is UNREALIZED unless the host failed to open it.
			Player player = Manager.createPlayer( new ByteArrayInputStream( midi ), "audio/midi" );
			if( player == null )return false;
			boolean ok = player.getState() == Player.UNREALIZED;
			player.close();
			return ok;
		}
		catch( Throwable e )
		{
			return false;
		}
	}
	
	// true when the display can drive a vibrator; vibrate(0) starts nothing and only reports it
	final boolean isVibrationSupported()
	{
		return midlet.display.vibrate( 0 );
	}
	
	// prepare for size image slots: nothing to allocate, createImageHolder makes them on demand
	final void initBuffer( int size )
	{
	}
	
	// load an audio track and start it playing
	final boolean loadAndPrepare( byte track[], int length, int times )
	{
		return (    audio != null && beginLoad( track, length, false, times ) )?
		        (              finishLoad()                                          ):
		                       false;
	}
	
	// load an audio track but do not yet start it playing
	final boolean beginLoad( byte track[], int length, boolean retainState, int times )
	{
		loadState = 0;
		
		if(    audio == null )return false;
		
		// This still returns true when play fails, but loadState stays 0, so finishLoad then
		// returns false.
		if(  audio.play( track, length, retainState, times ) )loadState = 2;
		
		return true;
	}
	
	// start an audio track
	final boolean finishLoad()
	{
		if( audio != null && loadState == 2 && audio.start() )
		{
			// Clearing loadState means a second start needs a new load first.
			loadState = 0 ;
			return true;
		}
		return false;
	}
	
	// insert a string into another containing a token
	final void writeStringField( byte dest[], byte format[], byte value[] )
	{
		// Slot 1 of the tag selects the field type. The tag is two bytes long, so copying resumes
		// at tagAt + 2.
		tagBuffer[1] = (byte)'s';

		int tagAt;
		
		if(( tagAt = indexOfBytes( format, 0, tagBuffer ) ) == -1 ){ copyCString( dest, 0, format, 0 ); return; }
		{
			 // copyBytes ignores its offset, so the prefix always lands at dest[0..tagAt).
			 copyBytes( dest, 0         ,  format, 0    , tagAt         );
			 copyCString( dest, tagAt         ,  value, 0               );
			 // The tail of format is appended wherever the inserted value ends. For example, a tag at tagAt=2
			 // keeps 2 prefix bytes, then value, then format from index 4.
			 copyCString( dest, cStringLength( dest, 0 ), format, tagAt + 2 );
		}
	}

	// insert a number into another string containing a token
	final void writeIntField( byte dest[], byte format[], int value )
	{
		tagBuffer[1] = (byte)'i';

		int tagAt;

		// find the token in the first string and get it's index otherwise just
		// copy the string
		if(( tagAt = indexOfBytes( format, 0, tagBuffer ) ) == -1 ){ copyCString( dest, 0, format, 0 ); return; }
		
		copyBytes( dest, 0, format, 0, tagAt );
		
		int pos = tagAt;
		int digitCount = 0;
		if( value < 0 )
		{
			dest[pos++] = (byte)'-';
			value = -value;
		}
		// A do-while writes "0" when value is zero. Digits are collected lowest first and then
		// reversed, so 305 is stored as "503" and written as "305".
		do
		{
			digits[digitCount++] = (byte)( '0' + ( value % 10 ) );
		}
		while(( value /= 10 ) != 0 );
		while( digitCount>  0     )dest[pos++] = digits[--digitCount];
		
		// The terminator lets cStringLength find where the number ends.
		dest[pos] = 0;
		
		copyCString( dest, cStringLength( dest, 0 ), format, tagAt + 2 );
	}

	// insert 2 strings into another string both containing tokens
	final void writeStringPair( byte dest[], byte format[], byte first[], byte second[] )
	{
		// buffer is a shared 256-byte scratch area, so the intermediate result must fit in it, and
		// these pair writers cannot be nested.
		writeStringField( buffer, format, first );
		writeStringField( dest, buffer, second );
	}
	
	// insert 2 numbers into another string both containing tokens
	final void writeIntPair( byte dest[], byte format[], int first, int second )
	{
		writeIntField( buffer, format, first );
		writeIntField( dest, buffer, second );
	}

	// insert a number and then a string into another string both containing tokens
	final void writeMixedPair( byte dest[], byte format[], int first, byte second[] )
	{
		writeIntField( buffer, format, first );
		writeStringField( dest, buffer, second );
	}

	// copy one c-string to another
	final void copyString( byte dest[], byte src[] )
	{
		copyCString( dest, 0, src, 0 );
	}
	
	// copy one c-string to another at the given offsets
	static void copyCString( byte dest[], int destPos, byte src[], int srcPos )
	{
		// The do-while copies the zero terminator too.
		do
		{
			dest[destPos++] = src[srcPos  ];
			
		} while (src[srcPos++] != 0);
	}

	// copy one zero-terminated char string to another, always writing from the start
	static void copyCharString( char dest[], int destPos, char src[], int srcPos )
	{
		destPos = 0;
		
		do
		{
			dest[destPos++] = src[srcPos  ];
			
		} while( src[srcPos++] != 0 );
	}
	
	// copy one array to another with a set length, always writing from the start
	static void copyBytes( byte dest[], int destPos, byte src[], int srcPos, int length )
	{
		destPos = 0;
		
		for (; length  > 0; length--)
		{
			dest[destPos++] = src[srcPos++];
		}
	}
	
	// copy one character array to another with a set length, always writing from the start
	static void copyChars( char dest[], int destPos, char src[], int srcPos, int length )
	{
		destPos = 0;
		
		for (; length  > 0; length--)
		{
			dest[destPos++] = src[srcPos++];
		}
	}
	
	// find the index of a zero-terminated byte string within another, or -1
	static int indexOfBytes( byte str[], int start, byte pattern[] )
	{
		int i, k;for( i = start;; i++ )
		{
			// An empty pattern never matches.
			if( pattern[0] == 0 )return -1;
			
			// The inner loop advances i past the partial match. A match ends at the pattern's zero
			// byte or at the end of the array, and start holds its start.
			for( k = 0,start = i; pattern[k++] == str[i]; )
			{
				if( k == pattern.length || pattern[k] == 0 ) return start;
				
				i++;
				
				if(   str[i] == 0 )return -1;
			}
			k = 0;
			
			if( str[i] == 0 )break;
		}
		
		return -1;
	}
	
	// find the index of a zero-terminated byte string within a char string, or -1
	static int indexOfChars( char str[], int start, byte pattern[] )
	{
		// Any exception, such as running off the end of an unterminated array, yields -1.
		try
		{
			int i, k;for( i = start;; i++ )
			{
				if( pattern[0] == 0 )return -1;
	
				for( k = 0,start = i; pattern[k++] == str[i]; )
				{
					if( k == pattern.length || pattern[k] == 0 ) return start;
					
					i++;
					
					if( str[i] == 0 )return -1;
				}
				k = 0;
				
				if( str[i] == 0 )break;
			}
	
			return -1;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return -1;
	}
	
	// calculate the length of an c-string
	final int lengthOfBytes( byte str[] )
	{
		return cStringLength( str, 0 );
	}
			
	// calculate the length of an c-string starting at the given offset
	static int cStringLength( byte str[], int offset )
	{
		int count = 0;
		
		// The array must contain a zero byte at or after offset, or this throws
		// ArrayIndexOutOfBoundsException.
		while (str[offset++] != 0)
		{
			count++;
		}
		
		return count;
	}	
	
	// calculate the length of a zero-terminated char string starting at the given offset
	static int charStringLength( char str[], int offset )
	{
		int count = 0;
		
		while( str[offset++] != 0 )count++;
		
		return count;
	}	

	// compare the first length bytes of two arrays, returning -1 if they differ and 0 otherwise
	static int compareBytes( byte first[], byte second[], int length )
	{
		// Bytes are compared from the last one back to the first.
		while( length --> 0 )
		{
			if(  first[length] != second[length] ) return -1;
		}
		
		return 0;
	}
		
	final boolean buildCodeUrl(byte[] charName, int[] codes, int performance){
		try {
			String urlstring = baseUrl + "?code=";
			for(int i = 0; i < 4; i++){
				int code = codes[i];
				if(code < 0 || code >= 8){
					if(code >= 8 && code < 17)
						code = 8 + (code - 8);
					else if(code >= 17 && code < 24)
						code = 17 + (code - 17);
					else if(code >= 24 && code < 29)
						code = 24 + (code - 24);
					else if(code >= 29 && code < 35)
						code = 29 + (code - 29);
					else if(code >= 35 && code < 40)
						code = 35 + (code - 35);
				}				
				// Each of the four entries is zero-padded to two digits, so {3,12,0,7} gives
				// "03120007". codes must have at least four entries.
				if(code < 10)
					urlstring += "0";
				urlstring += "" + code;
			}
			urlstring += "&performance="+performance;
			urlstring += "&name=";
			
			ByteArrayOutputStream output = new ByteArrayOutputStream(cStringLength(charName, 0));
			output.write(charName, 0, cStringLength(charName, 0));
			Object nameText = output.toString();
			urlstring += nameText;
			// Trimming and underscore replacement apply to the whole URL, name included.
			urlstring = urlstring.trim();
			urlstring = urlstring.replace(' ', '_');

					midlet.platformRequest(urlstring); 
			return true;
		} catch (Throwable t) {			
			t.printStackTrace();
		}
		return false;
	}
	
	final boolean isWapChannel() {		
		return this.channel.equals("wap");
	}	
	
	final boolean openDownloadUrl() {		
		try{
			this.midlet.platformRequest(this.url);
		} catch(Throwable t){
			t.printStackTrace();
			return false;
		}
		return true;
	}

	final boolean readLocale(byte[] res, boolean forced){
		String prop = null;
		if(forced){
			prop = this.midlet.getAppProperty("Force-Locale");
			if(prop == null || prop.equals(""))
				return false;
		}
		else{
			prop = System.getProperty("microedition.locale");
			if(prop == null)
				return false;
			// A locale shorter than two characters makes substring throw.
			prop = prop.substring(0,2);
		}
		prop = prop.toLowerCase();
		TextUtil.locale=prop;
		// res always receives "zn"; only TextUtil.locale gets the value that was read. res needs
		// room for 2 bytes.
		prop = "zn";
		byte[] bytes = prop.getBytes();
		System.arraycopy(bytes, 0, res, 0, bytes.length);
		return true;
	}
	// get an image holder
	final ImageFrame createImageHolder() { return new ImageFrame( this ); }

	// get a clip rect object
	final MenuCursor createClipRect()   { return new MenuCursor  ( this ); }

	// get a point
	final Offset createPoint() { return new Offset( this ); }

	// sleep a fixed short time
	static void sleep( int ms)
	{
		try
		{
				Thread.currentThread();
				// The parameter ms is ignored, so the sleep is always 10 ms.
				Thread.sleep( 10 );
		}
		catch( Throwable e )
		{
			// Ignore
		}
	}

}
