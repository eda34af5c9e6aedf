// Stand-in for the VPN protocol library, the VPN server and the tun device, which can't be had
// here: it resolves the server for real and carries no traffic itself.
package stub;

import java.io.IOException;
import java.net.InetAddress;

public class VpnTunnel {
    public volatile long txBytes, rxBytes;
    // Throws the resolver's error when the server name does not resolve.
    public void connect(String server, String user, String password) throws IOException {
        InetAddress.getByName(server);
    }

    public void disconnect() {
        // Nothing is held open by this stand-in.
    }
}
