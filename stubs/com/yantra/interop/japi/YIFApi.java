/*
 * Stand-in for Sterling's Java API (not the real product): only the members this project calls.
 */
package com.yantra.interop.japi;

import com.yantra.yfs.japi.YFSEnvironment;

import java.rmi.RemoteException;

import org.w3c.dom.Document;

public interface YIFApi {

	YFSEnvironment createEnvironment(Document environmentDoc) throws RemoteException;

	Document login(YFSEnvironment env, Document loginDoc) throws RemoteException;

	Document invoke(YFSEnvironment env, String apiName, Document input) throws RemoteException;

	Document executeFlow(YFSEnvironment env, String serviceName, Document input) throws RemoteException;
}
