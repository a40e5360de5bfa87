/*
 * Relays each line that one client sends to every other client that is in a session. The thread
 * loops forever over the shared slot array, taking one queued line from a slot and queuing it on
 * every other slot whose flag is set. Any IOException ends the whole process.
 */
import java.io.IOException;

public class Controlador extends Thread
{
    private Monohilo[] hilos;
    private int NUM_ESCLAVOS;
    private String cambios;
  
    
    public Controlador(Monohilo[] hilos) throws IOException
    {
        this.hilos = hilos;
        // The slot count is fixed here, so the loops below assume the array never changes length.
        NUM_ESCLAVOS = this.hilos.length;
    }
    
    
    public void run()
    {
        try
        {
            for(;;)
            {
                // Each pass polls every slot with no pause. A slot's change is picked up only
                // once, because leerCambios takes it off the slot's queue.
                for(int i=0 ; i < NUM_ESCLAVOS ; i++)
                {
                    if(hilos[i].tieneCambios())
                    {
                      cambios = hilos[i].leerCambios();
                      
                        // The two loops cover the indices below and above i, so the sender never
                        // gets its own line back. For example, with 4 slots and i = 2, slots 0, 1
                        // and 3 receive it.
                        for(int j=0 ; j < i ; j++)
                          if(hilos[j].stillAlive())
                            hilos[j].mandarCambios(cambios);
                        
                      for(int j=i+1 ; j < NUM_ESCLAVOS ; j++)
                         if(hilos[j].stillAlive())
                            hilos[j].mandarCambios(cambios);
                    }
                }
            }
        }
        catch(IOException e)
        {
            System.out.println("ERROR CRITICO.");
            System.out.println("El contralador se ha interrumpido.");
            System.out.println("SE DETIENE EL SERVIDOR\r\n" + e);
            // Exiting stops the JVM, and with it every slot thread.
            System.exit(1);
        }
        
    }
}
