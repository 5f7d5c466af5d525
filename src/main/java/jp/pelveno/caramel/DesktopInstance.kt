/*
 * Keeps one running desktop instance per directory by taking an exclusive lock on instance.lock.
 * The lock holder listens on a loopback socket and writes its port and a random nonce to
 * instance.endpoint. A later launch that cannot lock reads that file, sends the nonce and gets
 * null back. On a matching nonce, the listener thread runs activate on the Swing thread, or marks
 * it pending until ready installs a callback.
 */
package jp.pelveno.caramel

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.UUID
import javax.swing.SwingUtilities

class DesktopInstance private constructor(
    private val channel:FileChannel,
    private val lock:FileLock,
    private val server:ServerSocket,
    private val info:Path,
    private val nonce:String
):AutoCloseable{
    @Volatile var activate:(() -> Unit)? = null
    /**
     * Set only inside invokeLater, to remember an activation that arrived before ready was called.
     */
    @Volatile private var pending = false
    init{
        // Listens for a second launch sending the nonce and asks this instance to activate
        Thread({
            // close() closes the server, so accept throws, the exception is swallowed and this
            // condition ends the loop.
            while(!server.isClosed){
                try{
                    server.accept().use{
                        socket ->
                        socket.soTimeout = 1500
                        // Reads exactly the nonce length (36 characters for a UUID string). A peer
                        // that closes early gives a shorter string that fails the comparison; a
                        // silent peer times out.
                        val received = socket.getInputStream().readNBytes(nonce.length).toString(Charsets.US_ASCII)
                        if(received == nonce){
                            SwingUtilities.invokeLater{
                                activate?.invoke()?: run{pending = true}
                            }
                        }
                    }
                }catch(e:Exception){}
            }
        },"caramel-instance").apply{isDaemon = true}.start()
    }
    /**
     * Installs the callback and, if an activation is pending, runs it once on the calling thread.
     */
    fun ready(action:() -> Unit){
        activate = action
        if(pending){
            pending = false
            action()
        }
    }
    companion object{
        fun acquire(directory:Path,background:Boolean):DesktopInstance?{
            Files.createDirectories(directory)
            val info = directory.resolve("instance.endpoint")
            val channel = FileChannel.open(directory.resolve("instance.lock"),StandardOpenOption.CREATE,StandardOpenOption.WRITE)
            // Null means another process holds the lock, and the exception means this JVM already
            // holds it; both count as another instance running.
            val lock = try{channel.tryLock()}catch(e:OverlappingFileLockException){ null }
            if(lock == null){
                channel.close()
                // Background launches give up at once. Foreground launches retry up to 10 times,
                // 100 ms apart, since the owner may not have written the endpoint file yet.
                if(!background) repeat(10){
                    try{
                        // Rejects oversized or malformed endpoint contents; any failure falls
                        // through to the retry.
                        require(Files.size(info) < 128)
                        val parts = Files.readString(info).split(':')
                        require(parts.size == 2 && parts[1].matches(Regex("[a-f0-9-]{36}")))
                        Socket().use{it.connect(InetSocketAddress("127.0.0.1",parts[0].toInt()),1000); it.getOutputStream().write(parts[1].toByteArray(Charsets.US_ASCII))}
                        return null
                    }catch(e:Exception){
                        Thread.sleep(100)
                    }
                }
                return null
            }
            try{
                // Port 0 picks a free port; binding to loopback keeps it local.
                val server = ServerSocket(0,4,InetAddress.getByName("127.0.0.1"))
                val nonce = UUID.randomUUID().toString()
                // Closes the server before rethrowing, so the outer catch only has to release the
                // lock.
                try{Files.writeString(info,"${server.localPort}:$nonce")}catch(e:Exception){server.close(); throw e}
                return DesktopInstance(channel,lock,server,info,nonce)
            }catch(e:Exception){
                lock.release()
                channel.close()
                throw e
            }
        }
    }
    /**
     * The endpoint file is deleted while the lock is still held, so it cannot remove a file
     * written by the next owner.
     */
    override fun close(){server.close(); Files.deleteIfExists(info); lock.release(); channel.close()}
}
