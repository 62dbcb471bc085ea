/*
 * Stand-in for javax.comm.CommPort, which no registry serves: the type that
 * CommPortIdentifier.open returns. The work is done by SerialPort, on top of jSerialComm.
 */
package javax.comm;

public abstract class CommPort
{
}
