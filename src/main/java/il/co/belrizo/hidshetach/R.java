package il.co.belrizo.hidshetach;

/**
 * Automatic resource class.
 */
public final class R {
  
  private R () {
    
  }
  
  /**
   * Automatic string class.
   */
  public static final class string {
    
    /**
     * Application name.
     */
    public static int app_name = 2131296259;
    
    private string () {
      
    }
  }
  
  /**
   * Automatic color class.
   */
  public static final class color {
    
    /**
     * Icon background color.
     */
    public static int icon_bg = 2130837508;
    
    private color () {
      
    }
  }
  
  /**
   * Automatic Drawable class.
   */
  public static final class drawable {
    /**
     * Icon foreground drawable.
     */
    public static int ic_fg = 2130968582;
    
    private drawable () {
      
    }
  }
  
  /**
   * Automatic mipmap class.
   */
  public static final class mipmap {
    /**
     * The application launcher icon.
     */
    public static int ic_launcher = 2131230720;
    
    private mipmap () {
      
    }
  }
  
}
