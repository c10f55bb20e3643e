/*
 * Base of the MRP runners. Only getIP() is used on a calculation node: the address of this
 * machine (its first non-loopback IPv4 address, else the address its host name resolves to),
 * written into the details the node produces.
 */
package kd.mmc.mrp.framework.runner;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * MRP运算执行器
 */
public abstract class AbstractMRPRunner {
    private static final Log logger = LogFactory.getLog(AbstractMRPRunner.class);

    /**
     * 本机IP地址
     */
    public static String getIP() {
        try {
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            while (nets != null && nets.hasMoreElements()) {
                NetworkInterface net = nets.nextElement();
                if (!net.isUp() || net.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addrs = net.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
            return InetAddress.getLocalHost().getHostAddress();
        } catch (SocketException | UnknownHostException e) {
            logger.warn("mrprunner-getip-failed, using the loopback address", e);
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
