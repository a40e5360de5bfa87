/*
 * The entry point takes a port and a board file, starts 1000 idle slot threads and one controller,
 * then accepts connections forever. Each socket goes to the first slot not in a session. Without
 * exactly two arguments it uses port 1025 and a new temporary file in the working directory.
 */
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

  public class ServidorMultihilo
  {
    
    private static int NUM_ESCLAVOS = 1000;
    
    public static void main(String[] args)
    {
      try
      {
        int puerto;
        File file;
        if (args.length == 2) 
        {
          puerto = Integer.parseInt(args[0]);
          file = new File(args[1]);
        }
        else
        {
          System.out.println("Usage: java ServidorMultihilo <port> < file>");
          puerto = 1025;
          // createTempFile already creates the file, so the existence check below matters only for
          // a path given as an argument.
          file = File.createTempFile("pizarra",".pz", new File("."));
        }
        
        if(!file.exists())
          file.createNewFile();
        
        System.out.println("Puerto: " + puerto);
        System.out.println("Pizarra: " + file.getAbsolutePath());
        
        Monohilo[] monohilos = new Monohilo[NUM_ESCLAVOS];
        
        for(int i = 0 ; i < NUM_ESCLAVOS ; i++)
        {
          monohilos[i] = new Monohilo(file);
          monohilos[i].start();
        }
        
        System.out.println("Los " + NUM_ESCLAVOS + " hilos estan preparados");
        
        new Controlador(monohilos).start();
        
        ServerSocket servidor = new ServerSocket(puerto);
        
        for ( ;; )
        {
          System.out.println("Esperando peticion...");
          Socket socket;
          try
          {
            socket = servidor.accept();
          }catch(IOException e){
            System.out.println("Error con la peticion.\r\n" + e);
            continue;
          }
          System.out.println("Peticion aceptada");
          
          // Slots are scanned from index 0, and the first whose flag is false takes the socket. If
          // slot 999 is also busy, meaning all 1000 are in use, the connection is closed at once.
          for(int i=0 ; i < NUM_ESCLAVOS ; i++)
          {
            if(!monohilos[i].stillAlive())
            {
              monohilos[i].setSocket(socket);
              monohilos[i].go();
              break;
            }
            else if(i==NUM_ESCLAVOS-1)
              socket.close();//no hay hilos libres, se deshecha la peticion
          }
          
        }
       
      }catch(IOException e){
        System.out.println("Error en la ejecucion.\r\n" + e);
      }
    }
      
  }
