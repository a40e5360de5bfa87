/*
 * A reusable worker thread serves one whiteboard client at a time. While idle it only sleeps in
 * 500 ms steps until the acceptor hands it a socket through setSocket and then go. A session then
 * requires an exact greeting line, sends the whole board file, and loops reading lines under a 500
 * ms timeout. Each line read is queued for the controller and appended to the file, and lines
 * queued from other clients are sent out whenever a read times out. When the client closes, the
 * greeting fails or an I/O error occurs, the flag drops back to false and the slot is free for the
 * next connection.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

  public class Monohilo extends Thread
  {
      /**
       * The same file object is given to every slot, so all sessions read and append the same
       * board.
       */
      private File fich;
      private Socket sock;
      private BufferedReader entrada;
      private PrintWriter salida;
      private BufferedReader fichIn;
      private PrintWriter fichOut;
      /**
       * This value is in milliseconds. It serves both as the read timeout during a session and as
       * the pause between idle checks.
       */
      private static final int timeout = 500;
      /**
       * The flag is true from go() until the session ends. It is volatile because the acceptor and
       * the controller read it from their own threads while this thread clears it.
       */
      private volatile boolean life;
      /**
       * This queue holds lines from this client that wait for the controller to take them.
       */
      private final Queue<String> stringCambios = new ConcurrentLinkedQueue<String>();
      /**
       * This queue holds lines from other clients that wait to be written to this client.
       */
      private final Queue<String> stringOtrosHilos = new ConcurrentLinkedQueue<String>();
      
      
      public Monohilo(File fich) throws IOException
      {
          this.fich = fich;
          life = false;
      }
      
      
      
      public void run()
      {
          String texto;
          
                principal:
              for ( ;; )
              {
               try
               {
                if(life)
                {
                    // A timeout of 0 means no limit, so the greeting read blocks until a line
                    // arrives or the client disconnects.
                    sock.setSoTimeout(0);
                    texto = leerPeticion();
                    System.out.println(texto);
                
                    // compareTo returns 0 only for equal strings, so the greeting must match
                    // exactly, with no extra spaces or case changes.
                    if(texto == null || texto.compareTo("hola servidor pizarra") != 0)// no saluda bien, se desconecta
                    {
                        System.out.println("Saludo incorrecto");
                        entrada.close();
                        salida.close();
                        sock.close();
                        life = false;
                        continue principal;
                    }
                
                    System.out.println("Saludo correcto (Iniciando echo)");
                
                    // The stored board is sent before the read timeout is set, so the client gets
                    // the full history before any forwarded line.
                    mandarTodo();
                    sock.setSoTimeout(timeout);
                
                    for ( String ultima = "" ;; )
                    {
                        try {
                          for (;;)
                          {
                            texto = leerPeticion();
                            // A null result from readLine means the client closed its side of the
                            // connection, and the slot is then freed.
                            if(texto == null){
                              System.out.println("Finalizada peticion");
                              life = false;
                              sock.close();
                              continue principal;
                            }
                              
                            // Each line is queued for the controller to relay and appended to the
                            // board file.
                            stringCambios.add(texto);
                            System.out.println(texto);
                            guardarFigura(texto);
                          }
                        }catch(SocketTimeoutException e)
                        {
                          // Forwarded lines reach this client only when a read times out, that
                          // is, after 500 ms without input from it.
                          while(!stringOtrosHilos.isEmpty())
                            mandarFigura(stringOtrosHilos.poll());
                        }
                      }
                }
               }
               catch(IOException e){
                 System.out.println("La conexion ha terminado inesperadamente.\r\n" + e);
                 // Any error from closing is ignored because the slot is being released in either
                 // case.
                 try{ sock.close(); }catch(IOException ex){}
                 life = false;
               }
                  
                // The pause follows every pass, so after go() a slot may take up to 500 ms to
                // notice its new connection.
                try{
                    sleep(timeout);
                }catch(InterruptedException e){System.out.println("El hilo se ha despertado");}
                
            }
            
      }
      
      /**
       * This must be called before go(), because run uses entrada and salida as soon as the flag
       * turns true.
       */
      public void setSocket(Socket sock) throws IOException
      {
          this.sock = sock;
          entrada = new BufferedReader(new InputStreamReader(this.sock.getInputStream()));
          salida = new PrintWriter(this.sock.getOutputStream());
      }
      
      public boolean stillAlive() throws IOException
      {
          return life;
      }
      
      public void go() throws IOException
      {
          life = true;
      }
      
      public boolean tieneCambios() throws IOException
      {
          return !stringCambios.isEmpty();
      }
      
      /**
       * Reading takes the oldest line off the queue, so each change is reported once.
       */
      public String leerCambios() throws IOException
      {
          return stringCambios.poll();
      }
      
      /**
       * This only queues the line as pending. The slot's own thread sends it at its next read
       * timeout.
       */
      public void mandarCambios(String cambios) throws IOException
      {
          stringOtrosHilos.add(cambios);
      }
      
      
    private String leerPeticion() throws IOException
    {
      return entrada.readLine();
    }
  
  
    private void mandarFigura(String figura) throws IOException
    {
      salida.println(figura);
      salida.flush();
    }
  
  
    /**
     * A new reader is opened on each call, so the whole file is sent from its first line.
     */
    private synchronized void mandarTodo() throws IOException
    {
      String texto = "";
      fichIn = new BufferedReader(new FileReader(fich));
      
      for ( ;; )
      {
        texto = fichIn.readLine();
        if(texto == null)
          break;
        salida.println(texto);
        salida.flush();
      }
     
      
      fichIn.close();
      notifyAll();
    }
  
  
    private synchronized void guardarFigura(String figura) throws IOException
    {
      // The file is opened in append mode with autoflush and closed right after, so each line is
      // on disk before the method returns.
      fichOut = new PrintWriter(new FileWriter(fich, true),true); //true para añadir al final
      
      fichOut.println(figura);
      fichOut.close();
      
      notifyAll();
    }
      
  }
