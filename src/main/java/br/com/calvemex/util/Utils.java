/*
 * Helpers for HTTP and XML. getXMLHttpPost posts form fields and passes the reply to
 * responseToXML, which reads the body into bytes and parses it into a DOM root element. textToXML
 * parses a string the same way, and responseToString returns the body as text. isOnline reports
 * the network state and broadcasts a warning when the check throws. No method here throws;
 * failures come back as null, an empty string or false.
 */
package br.com.calvemex.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class Utils{
	
	public Utils() {
        super();
    }
	
	/**
	 * Runs the request on the calling thread and blocks until the reply has been read. An I/O
	 * error returns null.
	 */
	public Element getXMLHttpPost(String dsUrl,List<NameValuePair> nameValuePairs){
		Element root = null;	
	    
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(dsUrl); 
	    
	    try {
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));	
	        HttpResponse response = httpclient.execute(httppost);
	        
	        root = responseToXML(response);
	        
	    } catch (IOException e) {}
	    
	    return root;
	}
	
	public Element responseToXML(HttpResponse response){
		Element root = null;
		String text = "";
		DocumentBuilderFactory builderFactory = null;
		
		try {
             InputStream is = response.getEntity().getContent();
             BufferedInputStream bis = new BufferedInputStream(is);
             // The buffer starts at 20 bytes and grows as bytes are appended one at a time.
             ByteArrayBuffer baf = new ByteArrayBuffer(20);
             int current = 0;
             while((current = bis.read()) != -1){
                    baf.append((byte)current);
             }
             // Decoded with the platform default charset; the text is encoded back with the same
             // charset before parsing.
             text = new String(baf.toByteArray());
             
             builderFactory = DocumentBuilderFactory.newInstance();
             // Reject DOCTYPE declarations so no external entities get resolved
             try {
                 builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
             } catch (ParserConfigurationException e) {}
             
        }catch (IOException e) {
        	// An I/O error returns null before any parser is made. This is the only path on which
        	// builderFactory stays null.
        	return root;
        }
		
		try {
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			InputStream stream = new ByteArrayInputStream(text.getBytes());
			Document dom = builder.parse(stream);				

			// A parse or configuration error leaves root null.
			root = dom.getDocumentElement();
			
		}  catch (IOException | SAXException | ParserConfigurationException e) {}
		
		return root;
	}
	
	/**
	 * Parses the string the same way responseToXML parses a body. A null s throws at getBytes, the
	 * outer handler catches it, and the method returns null.
	 */
	public Element textToXML(String s){
		Element root = null;
		
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations so no external entities get resolved
			try {
				builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {}
			
			try {
				DocumentBuilder builder = builderFactory.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(s.getBytes());
				Document dom = builder.parse(stream);				

				root = dom.getDocumentElement();
				
			}  catch (IOException | SAXException | ParserConfigurationException e) {}
			
		} catch (Exception e) {}
		
		return root;
	}
	
	public boolean isOnline(Context c) {
		boolean b = false;		
		
		try {
		    ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		    // getActiveNetworkInfo returns null when there is no network. The resulting exception
		    // lands in the catch, so being offline also sends the warning broadcast.
		    b = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		} catch (Exception e){			
			
			// Obrigatorio adicionar permissao ACCESS_NETWORK_STATE
			Intent intent = new Intent("cz.jabbim.android.androidim.CALL_ACTION");
			// The broadcast carries action "showMsg" and a lost-signal warning text for whichever
			// receiver handles that action.
			intent.putExtra("action", "showMsg");
			intent.putExtra("msg", "Atenção!\n\n" +
					"Sinal de Internet foi Perdido, mensagem não enviada!");
			c.sendBroadcast(intent);
		}
	    
	    return b;
	}
	
	/**
	 * Reads the body the same way responseToXML does. An I/O error leaves text as the empty
	 * string, since it is only assigned after the loop finishes.
	 */
	public String responseToString(HttpResponse response){
		String text = "";
		
		try {
             InputStream is = response.getEntity().getContent();
             BufferedInputStream bis = new BufferedInputStream(is);
             ByteArrayBuffer baf = new ByteArrayBuffer(20);
             int current = 0;
             while((current = bis.read()) != -1){
                    baf.append((byte)current);
             }
             text = new String(baf.toByteArray());    
             
        }catch (IOException e) {}
		
		return text;
	}

}
