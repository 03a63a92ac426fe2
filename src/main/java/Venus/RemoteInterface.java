/*
 * Declares the RMI calls the applet makes on the server bound as PowerNETGuard; every call may
 * throw RemoteException.
 */
package Venus;

import app.ui.UserAccount;

import app.settings.DeviceNode;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

interface RemoteInterface extends Remote {

    DeviceNode getSnmpTreeNode(int row) throws RemoteException;

    DefaultTreeModel getTreeModel() throws RemoteException;

    Vector<UserAccount> getLoginUsers(String name, char[] password) throws RemoteException;

    /**
     * The applet passes row as the node's preorder index counted from the tree root.
     */
    void select(String name, char[] password, int row) throws RemoteException;

}
