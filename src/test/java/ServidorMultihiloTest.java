/*
 * Runs ServidorMultihilo as a separate java process and checks its behaviour over TCP line
 * sockets. Before any test runs, the server starts on a free port with a board file in a temporary
 * directory. The tests share that process, port and board file, and parar kills the process when
 * they finish. Tests open connections with conectar, send lines with mandar, and greet with
 * saludar, which also checks that the board sent back matches the file. The tests cover the
 * startup output, the default arguments, a port already in use, the greeting, how drawings spread,
 * and the behaviour when all 1000 slots are taken.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the server as a user does, in its own java process, and talks to it as a line client.
 */
public class ServidorMultihiloTest
{
    private static final String SALUDO = "hola servidor pizarra";

    @TempDir
    static Path dir;
    private static int puerto;
    private static Path pizarra;
    private static Process servidor;

    @BeforeAll
    static void arrancar() throws Exception
    {
        // Binding port 0 lets the OS pick a free port. The socket is closed at once so that the
        // server can bind that port itself.
        try (ServerSocket libre = new ServerSocket(0)) { puerto = libre.getLocalPort(); }
        pizarra = dir.resolve("pizarra.pz");
        servidor = arrancar(dir, "" + puerto, pizarra.toString());
        // Tests must not connect before the server prints that it is waiting, or the connection
        // would be refused.
        esperarSalida(dir, "Esperando peticion...");
    }

    @AfterAll
    static void parar()
    {
        servidor.destroyForcibly();
    }

    static Process arrancar(Path cwd, String... args) throws Exception
    {
        // Uses the same java binary as the test JVM and the classpath location that holds the
        // compiled ServidorMultihilo, so the code under test is what gets launched.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", Path.of(ServidorMultihilo.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
            "ServidorMultihilo"));
        cmd.addAll(List.of(args));
        // Stdout and stderr are merged into salida.txt in the working directory, which is where
        // esperarSalida looks.
        return new ProcessBuilder(cmd).directory(cwd.toFile()).redirectErrorStream(true)
            .redirectOutput(cwd.resolve("salida.txt").toFile()).start();
    }

    static String esperarSalida(Path cwd, String texto) throws Exception
    {
        Path salida = cwd.resolve("salida.txt");
        // Polls every 50 ms for up to 20 s and returns the whole output, so callers can make
        // further assertions on it.
        for (long fin = System.currentTimeMillis() + 20000; System.currentTimeMillis() < fin; Thread.sleep(50))
        {
            String leida = Files.exists(salida) ? Files.readString(salida) : "";
            if (leida.contains(texto))
                return leida;
        }
        // fail always throws, so this return only satisfies the compiler.
        return fail("No aparece \"" + texto + "\" en " + Files.readString(salida));
    }

    static Socket conectar() throws Exception
    {
        Socket s = new Socket("127.0.0.1", puerto);
        // A 5 s read timeout makes a missing reply fail the test instead of hanging it.
        s.setSoTimeout(5000);
        return s;
    }

    static void mandar(Socket s, String linea) throws Exception
    {
        // The writer is auto-flushing, so println sends the line at once. It is not closed,
        // because closing it would close the socket's output.
        new PrintWriter(s.getOutputStream(), true).println(linea);
    }

    /** Greets and reads the board that comes back, which is the whole file at that moment. */
    static BufferedReader saludar(Socket s) throws Exception
    {
        // The file is read before greeting. The reply is expected to equal these lines exactly,
        // which holds only if nothing writes the board in between.
        List<String> tablero = Files.readAllLines(pizarra);
        mandar(s, SALUDO);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        for (String linea : tablero)
            assertEquals(linea, in.readLine());
        return in;
    }

    @Test
    void arrancaConPuertoYFichero() throws Exception
    {
        String salida = Files.readString(dir.resolve("salida.txt"));
        assertTrue(salida.contains("Puerto: " + puerto));
        assertTrue(salida.contains("Pizarra: " + pizarra.toAbsolutePath()));
        // The 1000 threads reported here are the pool size that the full-pool test fills.
        assertTrue(salida.contains("Los 1000 hilos estan preparados"));
        assertTrue(Files.exists(pizarra));
    }

    @Test
    void sinArgumentosUsaPuerto1025YUnFicheroNuevo(@TempDir Path otro) throws Exception
    {
        Process p = arrancar(otro);
        try
        {
            String salida = esperarSalida(otro, "Esperando peticion...");
            // With no arguments the server prints usage, falls back to port 1025 and creates one
            // new pizarra*.pz file in its working directory.
            assertTrue(salida.startsWith("Usage: java ServidorMultihilo <port> < file>"));
            assertTrue(salida.contains("Puerto: 1025"));
            File[] nuevos = otro.toFile().listFiles((d, n) -> n.startsWith("pizarra") && n.endsWith(".pz"));
            assertEquals(1, nuevos.length);
            assertTrue(salida.contains("Pizarra: ") && salida.contains(nuevos[0].getName()));
        }
        finally { p.destroyForcibly(); }
    }

    @Test
    void puertoOcupadoDaError(@TempDir Path otro) throws Exception
    {
        // Reuses the shared server's port, so the bind must fail.
        Process p = arrancar(otro, "" + puerto, otro.resolve("otra.pz").toString());
        try
        {
            String salida = esperarSalida(otro, "Error en la ejecucion.");
            assertTrue(salida.contains("java.net.BindException"));
        }
        finally { p.destroyForcibly(); }
    }

    @Test
    void saludoRecibeLaPizarraEnOrden() throws Exception
    {
        // Appends two lines so the board is not empty and saludar checks them in order.
        Files.write(pizarra, List.of("linea 1", "linea 2"), StandardOpenOption.APPEND);
        try (Socket s = conectar())
        {
            saludar(s);
        }
    }

    @Test
    void saludoIncorrectoOFinCierranSinMandarNada() throws Exception
    {
        try (Socket s = conectar())
        {
            mandar(s, "hola servidor");
            // A read of -1 means the server closed the connection without sending anything.
            assertEquals(-1, s.getInputStream().read());
        }
        try (Socket s = conectar())
        {
            // Ending the input without a greeting must also make the server close the connection.
            s.shutdownOutput();
            assertEquals(-1, s.getInputStream().read());
        }
    }

    @Test
    void dibujoSeGuardaYLlegaALosDemasPeroNoAlQueDibuja() throws Exception
    {
        try (Socket a = conectar(); Socket b = conectar())
        {
            BufferedReader inA = saludar(a);
            BufferedReader inB = saludar(b);
            // nanoTime makes the lines unique, so lines left by earlier tests cannot satisfy the
            // tail check.
            String dibujo = "dibujo " + System.nanoTime();
            List<String> dibujos = List.of(dibujo + " 1", dibujo + " 2", dibujo + " 3");
            mandar(a, String.join("\n", dibujos));
            for (String d : dibujos)
                assertEquals(d, inB.readLine());
            List<String> tablero = Files.readAllLines(pizarra);
            assertEquals(dibujos, tablero.subList(tablero.size() - 3, tablero.size()));
            a.setSoTimeout(1500);
            // The sender must not receive its own drawing. 1.5 s of silence is taken as proof.
            assertThrows(SocketTimeoutException.class, inA::readLine);
        }
    }

    /**
     * While the pool is full the server closes each new connection at once (a reset, if the
     * greeting was already on its way). Tries again until a freed slot serves the whole board.
     */
    static void entrarCuandoSeLibere(List<Socket> abiertos) throws Exception
    {
        for (long fin = System.currentTimeMillis() + 10000; System.currentTimeMillis() < fin; Thread.sleep(50))
        {
            Socket s = conectar();
            abiertos.add(s);
            try
            {
                saludar(s);
                return;
            }
            catch (AssertionError | SocketException e) {}
        }
        fail("Ningun hueco se ha liberado");
    }

    @Test
    void piscinaLlenaCierraYSalirOSaludarMalLiberaElHueco() throws Exception
    {
        List<Socket> abiertos = new ArrayList<>();
        try
        {
            Socket dibujante = conectar();
            abiertos.add(dibujante);
            saludar(dibujante);
            String dibujo = "antes de salir " + System.nanoTime();
            mandar(dibujante, dibujo);
            // Waits until the drawing is in the file, so the board no longer changes while later
            // greetings compare against it.
            while (!Files.readAllLines(pizarra).contains(dibujo))
                Thread.sleep(50);
            // Together with the drawer, these connections occupy all 1000 slots without greeting.
            while (abiertos.size() < 1000)
                abiertos.add(conectar());

            try (Socket sobra = conectar())
            {
                assertEquals(-1, sobra.getInputStream().read());
            }

            dibujante.close();
            entrarCuandoSeLibere(abiertos);

            // Index 1 is the first connection that never greeted. "adios" is a wrong greeting, so
            // the server closes it and frees its slot.
            mandar(abiertos.get(1), "adios");
            assertEquals(-1, abiertos.get(1).getInputStream().read());
            entrarCuandoSeLibere(abiertos);

            // Linger 0 makes close send a reset instead of a normal FIN. This checks that an
            // abortive disconnect also frees a slot.
            abiertos.get(2).setSoLinger(true, 0);
            abiertos.get(2).close();
            entrarCuandoSeLibere(abiertos);
        }
        finally
        {
            for (Socket s : abiertos)
                s.close();
        }
    }
}
