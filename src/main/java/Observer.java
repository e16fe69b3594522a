/** What a screen asks of the one that owns it: shared objects, the next state, the end. */
interface Observer {
   Object get(String name);

   void setState(String name);

   void exit();
}
