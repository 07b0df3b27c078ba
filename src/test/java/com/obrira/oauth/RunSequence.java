package com.obrira.oauth;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.xml.MediatorFactoryFinder;

/**
 * Stands in for the Synapse server, which no registry serves: it builds the sequence file named as its
 * argument with Synapse's own factory, sends one message through it and prints "headerString".
 */
public class RunSequence {

	public static void main(String[] args) throws Exception {
		String xml = new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8");
		Mediator sequence = MediatorFactoryFinder.getInstance().getMediator(AXIOMUtil.stringToOM(xml), new Properties());
		MessageContext context = OAuthSignatureTest.newContext();
		sequence.mediate(context);
		System.out.println(context.getProperty("headerString"));
	}
}
