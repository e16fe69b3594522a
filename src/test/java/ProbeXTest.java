import org.junit.Test;
public class ProbeXTest extends GameDriver {
   @Test
   public void probe() throws Exception {
      long t0 = System.currentTimeMillis();
      SideScrollingState s = startLevel(5);
      System.out.println("PROBE start ms " + (System.currentTimeMillis() - t0) + " w " + Engine.getWidth() + " h " + Engine.getHeight());
      for (int i = 0; i < 10; i++) {
         synchronized(Display.instance.game) {
            Player p = s.getPlayer();
            System.out.println("PROBE " + Engine.getTime(1) + " x " + p.bounds.x + " y " + p.bounds.y + " w " + p.bounds.width + " h " + p.bounds.height + " scroll " + s.level.scrollX + " lim " + s.level.scrollLimit + " intro " + s.introActive);
         }
         sleep(300);
      }
      t0 = System.currentTimeMillis();
      s = startLevel(1);
      System.out.println("PROBE start ms " + (System.currentTimeMillis() - t0));
      for (int i = 0; i < 25; i++) {
         synchronized(Display.instance.game) {
            Player p = s.getPlayer();
            java.lang.reflect.Field f = SideScrollingState.class.getDeclaredField("subState"); f.setAccessible(true);
            System.out.println("PROBE " + Engine.getTime(1) + " x " + p.bounds.x + " y " + p.bounds.y + " sub " + f.get(s) + " intro " + s.introActive+ " st " + s.level.title);
         }
         sleep(300);
      }
   }
}
