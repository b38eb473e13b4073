/*
 * Keeps the ad screen's key bindings, game code and MIDlet in static fields that AdCanvas reads,
 * and builds the ad list from application properties. show() runs an AdCanvas on a new thread,
 * polls it every 5 ms until it ends, then returns the display to the given canvas, blocking its
 * caller until then. Localized strings are picked by the game code.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AdMidlet
{
    // Button bindings
    public static int fireKey;
    public static int softKeyLeft;
    public static int softKeyRight;
    
    // Store info in the game
    public static String gameCode;
    /**
     * Static so that AdCanvas can reach the MIDlet for the display, platform requests and exit.
     */
    public static MIDlet midlet;
    private AdItem[] ads;
    /**
     * Set by AdCanvas to the thread it starts after a launch; AdCanvas compares against it to
     * choose its role.
     */
    public Thread worker;
    
    /**
     * Five entries per language: the code, then strings 1 to 4 read through getString. The double
     * underscore in the last string is where wrapText can break the notice.
     */
    public static final String[] localizedStrings = {
		// English
        "en",
        "Get More Games",
        "Get it",
        "Back",
        "A browser will be launched and the current game will exit."
        
        + "__Exiting the current game may lose current game progress.",
        // German
        "de",
        "Weitere Spiele erhalten",
        "Hol's dir",
        "Zurück",
        "Das aktuelle Spiel wird beendet und ein Browser wird geöffnet."
            
            + "__Durch das Beenden des aktuellen Spiels geht der aktuelle Spielstand verloren!",
        // French
        "fr",
        "Plus de jeux",
        "Télécharger",
        "Retour",
        "Un navigateur sera lancé et la partie en cours abandonnée."
                    
                    + "__En quittant la partie en cours, la progression sera perdue.",
        // Italian
        "it",
        "Scopri nuovi giochi",
        "Scarica",
        "Indietro",
        "Sar\u00e0 lanciato un browser e dovrai lasciare la partita in corso."
                    
                    + "__Se lasci la partita in corso, perderai i progressi di gioco.",
        // Spanish
        "es",
        "Más juegos",
        "Descargar",
        "Volver",
        "Si se inicia un buscador, saldrás de la partida actual."
                    
                    + "__Es posible que al salir de la partida actual se pierda el progreso."
        
    };
    
    /**
     * Stores the bindings and the game code before loadAds, because readAdProperty reads both
     * gameCode and midlet.
     */
    public AdMidlet(MIDlet _midlet, int _softKeyLeft,  int _softKeyRight, int _fireKey, int _delay, int _adibility, int _year, int _month, String _code)
    {
		AdMidlet.fireKey = _fireKey;
		AdMidlet.softKeyLeft = _softKeyLeft;
		AdMidlet.softKeyRight = _softKeyRight;
		AdMidlet.gameCode = _code;
		AdMidlet.midlet = _midlet;
        this.ads = loadAds();
    }
    
    /**
     * Finds the block whose first entry equals language and offsets into it; an unknown code keeps
     * index 0 and falls back to English. For example, de is at 5, so string 4 gives entry 9.
     */
    private static String lookupLocalized(String language, int string)
    {
        int index = 0;
        
		for ( int i=0; i < localizedStrings.length; i += 5 )
		{
			if ( localizedStrings[ i ].equals( language ) )
			{
				index = i;
				break;
			}
		}
		return localizedStrings[ index += string ];
    }
    
    public static String getString( int string )
    {
		// Uses the game code as the language code.
		return lookupLocalized( gameCode, string );
    }

    private static String readAdProperty(String name)
    {
        String prop;
        // A game-specific property overrides the shared property of the same name.
        if ((prop = midlet.getAppProperty("NAMCO-AD-" + gameCode + "-" + name)) == null)
        {
            prop = midlet.getAppProperty("NAMCO-AD-" + name);
        }
        
        return prop;
    }
    
    public final void show(Canvas parent)
    {
        AdCanvas adCanvas = new AdCanvas(this,  this.ads);
        Thread adCanvasThread = new Thread(adCanvas);
        adCanvasThread.start();

        // Wait until the ad screen thread has finished before showing the parent canvas again
        while (adCanvasThread.isAlive())
        {
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException ex)
            {
            }
        }
        
        // Restores the parent only after the canvas thread has ended, whether or not a launch was
        // started.
        Display display = Display.getDisplay(midlet);
        display.setCurrent(parent);
    }
    
    /**
     * Reads slots 0 to 7 until one has neither image nor description; for example, if slot 2 is
     * empty, count is 2. A URL is optional.
     */
    private AdItem[] loadAds()
    {
        // Find the ads and their info
        AdItem[] tempAds = new AdItem[8];
        int count;
        for (count = 0; count < tempAds.length; ++count)
        {
            tempAds[count] = new AdItem();
            tempAds[count].image = readAdProperty("Img" + count);
            tempAds[count].description = readAdProperty("Desc" + count);
            tempAds[count].url = readAdProperty("URL" + count);
            
            if (tempAds[count].image == null && tempAds[count].description == null)
            {    
                break;
            }
        }
        
        // Copy the useful info into an array that's only as big as necessary
        AdItem[] realAds = new AdItem[count];
        // When all eight slots are filled, count reaches 8 and every slot is copied.
        for (int i = 0; i < realAds.length; ++i)
        {
            realAds[i] = new AdItem();
            realAds[i].image = tempAds[i].image;
            realAds[i].description = tempAds[i].description;
            realAds[i].url = tempAds[i].url;
        }
        
        return realAds;
    }
}
