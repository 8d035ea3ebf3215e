package com.syrorix.framework;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts a Party (the other side of a call) as its own process, with this test's class path and
 * settings, and collects its "PARTY ..." lines. Its whole output goes to target/party-NAME.log.
 */
public class Parties implements AutoCloseable {
    private final Process process;
    private final List<String> lines = new ArrayList<>();

    public Parties(String name, String uri, String steps) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("--add-opens=java.base/java.io=ALL-UNNAMED");
        command.add("-cp");
        command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        for (String key : new String[] {"robolectric.usePreinstrumentedJars", "robolectric.logging", "jdk.net.hosts.file",
                "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"}) {
            if (System.getProperty(key) != null) command.add("-D" + key + "=" + System.getProperty(key));
        }
        command.add("-Duri=" + uri);
        command.add("-Dsteps=" + steps);
        command.add("org.junit.runner.JUnitCore");
        command.add(Party.class.getName());
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        File log = new File("target", "party-" + name + ".log");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                 PrintWriter out = new PrintWriter(new FileWriter(log))) {
                for (String line; (line = in.readLine()) != null; ) {
                    out.println(line);
                    out.flush();
                    if (line.startsWith("PARTY ")) {
                        synchronized (lines) {
                            lines.add(line.substring(6));
                        }
                    }
                }
            } catch (IOException ignored) {
                // the party was stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Whether the party has printed a line that starts with the text. */
    public boolean saw(String text) {
        synchronized (lines) {
            return lines.stream().anyMatch(line -> line.startsWith(text));
        }
    }

    /** How many of the party's lines start with the text. */
    public long count(String text) {
        synchronized (lines) {
            return lines.stream().filter(line -> line.startsWith(text)).count();
        }
    }

    /** The last line that the party has printed and that starts with the text ("" when none). */
    public String last(String text) {
        synchronized (lines) {
            return lines.stream().filter(line -> line.startsWith(text)).reduce("", (a, b) -> b);
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
