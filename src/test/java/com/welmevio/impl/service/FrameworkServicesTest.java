/*
 * Checks two framework services. The file monitor, polled by calling its callback directly, must
 * report one FILE_MODIFIED event for a file whose content and modification time changed, and
 * nothing for polls without a change. The REST listener, built from a class factory map, answers
 * over HTTP on a free loopback port with XML status bodies: listing service names, updating and
 * reading a service's properties, and reporting NO_CONTEXT_FOUND or NO_RUNTIME_OBJECT_FOUND, all
 * with HTTP status 200.
 */
package com.welmevio.impl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welmevio.framework.spec.FileListener;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.dramerio.framework.service.ServiceManager;
import net.dramerio.util.ClassFactoryManager;

class FrameworkServicesTest
{
	@Test
	void fileMonitorServiceTellsListenerOfAChangedFileOnce(@TempDir Path dir) throws Exception
	{
		File f = dir.resolve("watched.txt").toFile();
		Files.writeString(f.toPath(), "a");
		List<String> events = new ArrayList<>();
		DefaultFileMonitorService fm = (DefaultFileMonitorService) ServiceManager.getGlobal().getService("FileMonitorService");
		fm.monitorFile(f, e -> events.add(e.getEventType() + ":" + e.getFile().getName()));
		// The first poll sees the file as written and must report nothing, since only one event is
		// expected in the end.
		fm.callback(null);
		Files.writeString(f.toPath(), "b");
		// Moving the time 2 seconds ahead makes it differ from the one seen at the first poll,
		// even where the file system stores modification times coarsely.
		assertTrue(f.setLastModified(f.lastModified() + 2000));
		fm.callback(null);
		// A further poll with no new change must not repeat the event.
		fm.callback(null);
		assertEquals(List.of(FileListener.FileChangeEvent.EventType.FILE_MODIFIED + ":watched.txt"), events);
	}

	@Test
	void restListenerAnswersReadUpdateAndUnknownPath() throws Exception
	{
		int port;
		// Opens and closes a socket on port 0 only to learn a free port number for the service.
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		RESTHttpService http = (RESTHttpService) ClassFactoryManager.getGlobal().getInstance(Map.of("class", "REST_HTTP", "port", String.valueOf(port)));
		http.start();
		try {
			String base = "http://127.0.0.1:" + port;
			String names = send(HttpRequest.newBuilder(URI.create(base + "/sm/serviceNames")).GET());
			assertTrue(names.contains("<status>OK</status>") && names.contains("<result>RESTHttpService</result>"), names);

			// The XML body turns on enabled and debug for the scheduler; the following GET must
			// show debug as true.
			String put = send(HttpRequest.newBuilder(URI.create(base + "/scheduler/")).PUT(HttpRequest.BodyPublishers.ofString("<service><enabled>true</enabled><debug>true</debug></service>")));
			assertTrue(put.contains("<status>OK</status>"), put);
			assertTrue(send(HttpRequest.newBuilder(URI.create(base + "/scheduler/")).GET()).contains("<debug>true</debug>"));

			String unknown = send(HttpRequest.newBuilder(URI.create(base + "/nowhere/x")).GET());
			// An unknown first path segment yields an ERROR status with NO_CONTEXT_FOUND, while a
			// known context with an unknown object yields NO_RUNTIME_OBJECT_FOUND.
			assertTrue(unknown.contains("<status>ERROR</status>") && unknown.contains("NO_CONTEXT_FOUND"), unknown);
			String noObject = send(HttpRequest.newBuilder(URI.create(base + "/sm/nothing")).PUT(HttpRequest.BodyPublishers.ofString("<a><b>1</b></a>")));
			assertTrue(noObject.contains("NO_RUNTIME_OBJECT_FOUND"), noObject);
		} finally {
			http.stop();
		}
	}

	/**
	 * Every answer, errors included, is expected with HTTP 200; the outcome is carried in the XML
	 * status element.
	 */
	private static String send(HttpRequest.Builder b) throws Exception
	{
		HttpResponse<String> r = HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, r.statusCode());
		return r.body();
	}
}
