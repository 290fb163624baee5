/*
 * Turns the text printed by ipconfig into per-interface network settings kept in the inherited
 * devices map. onInit picks the console charset, reads the command to run and compiles the
 * configurable, lower-cased regex lists. init then runs the command through a process executor
 * whose stdout goes to initReal, which uses the inner Ipconfig parser and turns each parsed block
 * into a DummyNetworkInterface. Ipconfig reads the outer patterns and debug flag, so onInit has to
 * run before any parse. Applying settings or parameters throws a RuntimeException.
 */
package com.welmevio.os.win;

import com.welmevio.framework.spec.Parameter;
import com.welmevio.os.OSUtil;
import com.welmevio.os.all.NetworkManagementSupport;
import com.welmevio.util.RegexpUtil;
import com.welmevio.util.impl.net.DummyNetworkInterface;
import com.welmevio.util.net.NetworkSettings;
import com.welmevio.util.net.NetworkUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.HexStringX;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StreamUtil;
import net.dramerio.util.StringUtil;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

public class WindowsNetworkManagement extends NetworkManagementSupport {

    private static ClassLog log = ClassLogFactory
            .getLog("com.welmevio.os.win");

    /**
     * Becomes true at the end of initReal even when no interface was found, and an exception
     * during parsing leaves it unchanged.
     */
    protected boolean inited = false;

    private String ipCommand;

    /**
     * Maps a key such as windows.host or interface.ipv4 to its compiled alternatives. A line
     * belongs to a key when any alternative matches, and the value patterns capture the text after
     * the colon as one group.
     */
    private Map<String, List<Pattern>> patterns = new HashMap<String, List<Pattern>>();

    /**
     * Maps a code page number, as printed by chcp, to a charset name, and is filled from the
     * configured cmdEncoding entries.
     */
    private Map<String, String> cmdEncodings = new HashMap<String, String>();

    /**
     * Read once at class load from the global configuration, and a non-empty value wins over the
     * chcp lookup, which is then skipped.
     */
    private static final String ENCODING = ConfigurationHelper.getGlobal()
            .getString("com.welmevio.os.msdos.encoding");

    /**
     * Charset handed to the executor that runs the ipconfig command, which stays null if neither
     * the global value nor a chcp match supplies one.
     */
    private String encoding;

    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        if (ENCODING != null && !"".equals(ENCODING)) {
            this.encoding = ENCODING;
        } else {
            // Each entry is a map holding chcp and encoding strings, and when there are none chcp
            // is never run and encoding stays null.
            List<Map> lcmdEncodings = ch.getList("cmdEncodings", "cmdEncoding");
            if (lcmdEncodings != null && lcmdEncodings.size() > 0) {
                for (Map m : lcmdEncodings) {
                    String chcp = (String) m.get("chcp");
                    String encoding = (String) m.get("encoding");
                    cmdEncodings.put(chcp, encoding);
                }
                try {
                    // The path is built from the windir environment variable, and chcp's own
                    // output is read with a null encoding.
                    String chcpcommand = System.getenv("windir")
                            + "\\system32\\chcp.com";
                    new OSUtil.ProcessExecutor(chcpcommand, null) {
                        @Override
                        public void run() throws Exception {
                            BufferedReader br = getStdout();
                            String line = null;
                            while ((line = br.readLine()) != null) {
                                if (!line.contains(":")) {
                                    continue;
                                }
                                // chcp prints the page after a colon, so a line reading "Active
                                // code page: 850" yields the key "850". This output is not
                                // lower-cased.
                                String key = line.split(":")[1].trim();
                                if (cmdEncodings.containsKey(key)) {
                                    WindowsNetworkManagement.this.encoding = cmdEncodings.get(key);
                                }
                                // Only the first line that contains a colon is examined, and an
                                // unmapped page leaves encoding as it was.
                                break;
                            }
                        }
                    }.start();
                } catch (Exception e) {
                    // A failure here is only logged, and the patterns below are still set up.
                    log.error("", e);
                }
            }
        }
        // This is the command whose output init parses, and the default asks ipconfig for its full
        // listing, including description, physical address and DHCP lines.
        ipCommand = ch.getString("ipCommand", "ipconfig /all");
        List<Pattern> p;
        List<String> l;
        p = new ArrayList<Pattern>();
        // Each setting is a comma-separated list, so a single regex cannot contain a comma. Every
        // regex is lower-cased before compiling to match the lower-cased input lines, which also
        // turns uppercase escapes such as \S or \D into their lowercase forms.
        l = StringUtil.toList(ch.getString("windows.header",
                "^windows ip configuration$,^Confi.*windows$"), ",");
        for (String s : l) {
            p.add(Pattern.compile(s.toLowerCase()));
        }
        patterns.put("windows.header", p);

        p = new ArrayList<Pattern>();
        // The defaults here and below cover English and Spanish labels.
        l = StringUtil.toList(ch.getString("windows.host",
                "^.*host name.*:(.*)$,^.*nombre del host.*:(.*)$"), ",");
        for (String s : l) {
            p.add(Pattern.compile(s.toLowerCase()));
        }
        patterns.put("windows.host", p);

        p = new ArrayList<Pattern>();
        l = StringUtil.toList(ch.getString("windows.dns",
                "^.*dns suffix.*:(.*)$,^.*sufijo dns.*:(.*)$"), ",");
        for (String s : l) {
            p.add(Pattern.compile(s.toLowerCase()));
        }
        patterns.put("windows.dns", p);

        p = new ArrayList<Pattern>();
        // A line matching one of these opens a new adapter block, for example "ethernet adapter
        // local area connection:". The adapter name on that line is not stored.
        l = StringUtil
                .toList(
                        ch
                                .getString("interface.header",
                                        "^.*Adaptor.*:.*$,^.*Adapter.*:.*$,^Adaptador.*$"),
                        ",");
        for (String s : l) {
            p.add(Pattern.compile(s.toLowerCase()));
        }
        patterns.put("interface.header", p);

        p = new ArrayList<Pattern>();
        l = StringUtil.toList(ch.getString("interface.desc",
                "^.*Description.*:(.*)$,^.*Descripci.*:(.*)$"), ",");
        for (String s : l) {
            p.add(Pattern.compile(s.toLowerCase()));
        }
        patterns.put("interface.desc", p);

        p = new ArrayList<Pattern>();
        // These match the disconnected media-state line, which the parser records under
        // DISCONNECTED.
        l = StringUtil.toList(ch.getString("interface.active",
                "^.*Media state.*:.*discon.*$,^.*Estado de los medios.*:.*descon.*$"),
                ",");
        for (String s : l) {
            p.add(Pattern.compile(s.toLowerCase()));
        }
        patterns.put("interface.active", p);

        p = new ArrayList<Pattern>();
        // The Spanish alternative passes over the accented letters with .*, so the match does not
        // depend on how those characters were decoded.
        l = StringUtil.toList(ch.getString("interface.mac",
                "^.*Physical Address.*:(.*)$,^.*Direcci.*sica.*:(.*)$"), ",");
        for (String s : l) {
            p.add(Pattern.compile(s.toLowerCase()));
        }
        patterns.put("interface.mac", p);

        p = new ArrayList<Pattern>();
        // Covers both the "ip address" and the "ipv4 address" labels in either language.
        l = StringUtil.toList(ch.getString("interface.ipv4",
                "^.*IP Address.*:(.*)$,^.*IPv4 Address.*:(.*)$,^.*Direcci.*IP.*:(.*)$,^.*Direcci.*IPv4.*:(.*)$"),
                ",");
        for (String s : l) {
            p.add(Pattern.compile(s.toLowerCase()));
        }
        patterns.put("interface.ipv4", p);

        p = new ArrayList<Pattern>();
        l = StringUtil.toList(ch.getString("interface.dhcp",
                "^.*DHCP Enabled.*:(.*)$,^.*DHCP habilitado.*:(.*)$"), ",");
        for (String s : l) {
            p.add(Pattern.compile(s.toLowerCase()));
        }
        patterns.put("interface.dhcp", p);

        p = new ArrayList<Pattern>();
        l = StringUtil.toList(ch.getString("interface.mask",
                "^.*Subnet mask.*:(.*)$,^.*scara de subred.*:(.*)$"), ",");
        for (String s : l) {
            p.add(Pattern.compile(s.toLowerCase()));
        }
        patterns.put("interface.mask", p);

        p = new ArrayList<Pattern>();
        l = StringUtil.toList(ch.getString("interface.gateway",
                "^.*Default gateway.*:(.*)$,^.*Puerta de enlace pred.*:(.*)$"),
                ",");
        for (String s : l) {
            p.add(Pattern.compile(s.toLowerCase()));
        }
        patterns.put("interface.gateway", p);

        p = new ArrayList<Pattern>();
        // Only the first DNS server sits on the labelled line, and further servers follow on lines
        // of their own, which parseIPv4Addresses reads.
        l = StringUtil.toList(ch.getString("interface.dns",
                "^.*dns servers.*:(.*)$,^.*Servidores DNS.*:(.*)$"), ",");
        for (String s : l) {
            p.add(Pattern.compile(s.toLowerCase()));
        }
        patterns.put("interface.dns", p);
    }

    @Override
    public boolean apply(NetworkSettings settings) {
        // Every call throws, so this handler can only read settings.
        throw new RuntimeException("NOT_IMPLEMENTED");
    }

    protected void init() {
        try {
            if (debug)
                log.debug("Performing initialization...");
            // With debug on, the command runs one extra time just to log its raw output before the
            // run that parses it.
            if (debug) {
                BufferedReader br = OSUtil.runOSCommand(ipCommand);
                log.debug("ipconfig: " + StreamUtil.toString(br));
            }
            // Parsing happens inside the executor's run, so initReal reads stdout decoded with the
            // chosen encoding. Exceptions that reach the catch below are logged and leave inited
            // unchanged.
            new OSUtil.ProcessExecutor(ipCommand, encoding) {
                public void run() throws Exception {
                    BufferedReader br = getStdout();
                    initReal(br);
                }
            }.start();
        } catch (Exception e) {
            log.error("Error parsing ipconfig.", e);
        }
    }

    private void initReal(Reader r) throws Exception {
        // The whole parse happens in the constructor, so a header mismatch or a bad address
        // surfaces here as an exception.
        Ipconfig ipconfig = new Ipconfig(r);
        Set<String> names = ipconfig.getInterfaceNames();
        if (names.size() == 0) {
            log.warn("No network interfaces found!!");
        } else {
            // Names are the parser's generated ones (tmp0, tmp1, ...), so a later run overwrites
            // the devices entries that have the same names.
            for (String name : names) {
                if (debug)
                    log.debug("Interface[" + name + "] "
                            + ipconfig.getInterfaceProps(name));
                DummyNetworkInterface ns = new DummyNetworkInterface();
                Map<String, Object> m = ipconfig.getInterfaceProps(name);
                // Only a parsed disconnected line makes an interface inactive, and a block without
                // any media-state line counts as active.
                ns
                        .setActive(!ObjectHelper.getBoolean(Ipconfig.DISCONNECTED, m,
                                false));
                // When the address, mask, gateway or MAC line is missing, the matching setter
                // receives null.
                ns.setAddress((InetAddress) m.get(Ipconfig.IPV4));
                ns.setMask((InetAddress) m.get(Ipconfig.MASK));
                ns.setGateway((InetAddress) m.get(Ipconfig.GATEWAY));
                // The DNS list is added to the interface's own list only when the block had a DNS
                // line.
                if (m.get(Ipconfig.DNS) != null)
                    ns.getDNSs().addAll((List<InetAddress>) m.get(Ipconfig.DNS));
                ns.setMacAddress((byte[]) m.get(Ipconfig.MAC));
                // With no DHCP line the type is UNKNOWN, and otherwise the Boolean stored by
                // parseDHCP picks DHCP or STATIC.
                Object obj = m.get(Ipconfig.DHCP);
                if (obj == null) {
                    ns.setType(NetworkSettings.Type.UNKNOWN);
                } else {
                    boolean dhcp = ObjectHelper.figureOutBoolean(obj, false);
                    if (dhcp) {
                        ns.setType(NetworkSettings.Type.DHCP);
                    } else {
                        ns.setType(NetworkSettings.Type.STATIC);
                    }
                }
                ns.setName(name);
                ns.setDesc((String) m.get(Ipconfig.DESC));
                // devices comes from the parent class and is created here on first use.
                if (devices == null)
                    devices = new HashMap<>();
                devices.put(name, ns);
                if (debug)
                    log.info("Interface[" + name + "] " + ns);
            }
        }
        inited = true;
    }

    /**
     * Runs the parser on supplied text without starting a process, for example on captured
     * ipconfig output, and errors are logged instead of thrown.
     */
    public void test(Reader r) {
        try {
            initReal(r);
        } catch (Exception e) {
            log.error("Error parsing ipconfig.", e);
        }
    }

    /**
     * ipconfig parser.
     */
    @SuppressWarnings("unchecked")
    private class Ipconfig {

        /**
         * These are the keys of each interface's property map. DISCONNECTED and DHCP hold a
         * Boolean, DESC a String, IPV4, MASK and GATEWAY an InetAddress, DNS a List of
         * InetAddress, and MAC a six-byte array.
         */
        public final static String DISCONNECTED = "DISCONNECTED";

        public final static String DESC = "DESC";

        public final static String IPV4 = "IPV4";

        public final static String MASK = "MASK";

        public final static String MAC = "MAC";

        public final static String DHCP = "DHCP";

        public final static String GATEWAY = "GATEWAY";

        public final static String DNS = "DNS";

        public final static String ACTIVE = "ACTIVE";

        /**
         * Wraps the constructor's reader, and parseIPv4Addresses also reads from it directly.
         */
        private BufferedReader br;

        private String host;

        @SuppressWarnings("unused")
        private String dnsSuffix;

        /**
         * Keyed by the generated names tmp0, tmp1 and so on in block order, but as a HashMap its
         * key set does not keep that order.
         */
        private Map<String, Map<String, Object>> interfaces = new HashMap<String, Map<String, Object>>();

        /**
         * Creates a new <code>Ipconfig</code>.
         * 
         * @param in
         *            Reader
         * @throws IOException
         */
        public Ipconfig(Reader in) throws IOException {
            this.br = new BufferedReader(in);
            parse();
        }

        /**
         * Gets the hostname of this terminal as tacken from the 'ipconfig'
         * command.
         * 
         * @return String
         */
        public String getHostname() {
            return host;
        }

        /**
         * Gets the names of the defined network interfaces.
         * 
         * @return Set
         */
        public Set<String> getInterfaceNames() {
            return interfaces.keySet();
        }

        /**
         * Gets the properties of the interface with the given name.
         * 
         * @param name
         *            String The name
         * @return Map The properties
         */
        public Map<String, Object> getInterfaceProps(String name) {
            return interfaces.get(name);
        }

        /**
         * Parses the contents.
         */
        private void parse() throws IOException {
            String line;
            // Leading blank lines are skipped. End of input before any text, or a first line that
            // matches no windows.header pattern, throws an IOException.
            do {
                line = readLowerCase();
                if (line == null) {
                    throw new IOException("Unable to match valid header: " + line);
                }
            } while (ObjectHelper.isVoid(line));
            boolean found = false;
            List<Pattern> headers = patterns.get("windows.header");
            for (Pattern header : headers) {
                if (header.matcher(line).find()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new IOException("Unable to match valid header: " + line);
            }

            // The first non-blank line after the header starts the global section, and end of
            // input here throws.
            do {
                line = readLowerCase();
                if (line == null) {
                    throw new IOException(
                            "Unable to parse ipconfig. Windows content not found");
                }
            } while (ObjectHelper.isVoid(line));

            // In the global section, host-name and DNS-suffix lines are captured and other lines
            // are skipped until the first adapter header. If input ends first, parse returns with
            // no interfaces.
            while (!RegexpUtil
                    .matches(line, patterns.get("interface.header"))) {
                String value = RegexpUtil.findMatch(line, patterns
                        .get("windows.host"));
                if (!ObjectHelper.isVoid(value)) {
                    host = value;
                    line = readLowerCase();
                    if (line == null) {
                        throw new IOException(
                                "Unable to parse ipconfig. Interfaces content not found");
                    }
                    continue;
                }
                value = RegexpUtil.findMatch(line, patterns.get("windows.dns"));
                if (!ObjectHelper.isVoid(value)) {
                    dnsSuffix = value;
                    line = readLowerCase();
                    if (line == null) {
                        throw new IOException(
                                "Unable to parse ipconfig. Interfaces content not found");
                    }
                    continue;
                }
                line = readLowerCase();
                if (line == null) {
                    return;
                }
            }

            // In the adapter section, each outer pass reads past the header line in hand, skips
            // blank lines and fills a new map named tmp plus a counter until the next header line,
            // which starts the next pass.
            int index = 0;
            boolean end = false;
            while (!end) {
                line = readLowerCase();
                while (ObjectHelper.isVoid(line)) {
                    line = readLowerCase();
                    if (line == null) {
                        end = true;
                        break;
                    }
                }
                // A header followed directly by another header still gets an empty map under its
                // generated name.
                String s = "tmp" + (index++);
                Map<String, Object> params = new HashMap<String, Object>();
                interfaces.put(s, params);
                // Inside a block, each line is tried against the patterns in the order below and
                // the first match wins. Unmatched and blank lines are passed over by the read at
                // the bottom.
                while (!RegexpUtil.matches(line, patterns
                        .get("interface.header"))) {
                    if (debug)
                        log.info("Parsing interface...");

                    // active
                    if (RegexpUtil.matches(line, patterns
                            .get("interface.active"))) {
                        params.put(DISCONNECTED, true);
                    }

                    // desc
                    String value = RegexpUtil.findMatch(line, patterns
                            .get("interface.desc"));
                    if (debug)
                        log.info("Desc: " + value);
                    if (!ObjectHelper.isVoid(value)) {
                        params.put(DESC, value);
                        line = readLowerCase();
                        if (line == null) {
                            end = true;
                            break;
                        }
                        continue;
                    }

                    // mac
                    value = RegexpUtil.findMatch(line, patterns
                            .get("interface.mac"));
                    if (debug)
                        log.info("MAC: " + value);
                    if (!ObjectHelper.isVoid(value)) {
                        // A MAC that fails to parse is printed and left out, and the block goes
                        // on.
                        try {
                            params.put(MAC, parseMac(value));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        line = readLowerCase();
                        if (line == null) {
                            end = true;
                            break;
                        }
                        continue;
                    }

                    // DHCP
                    value = RegexpUtil.findMatch(line, patterns
                            .get("interface.dhcp"));
                    if (debug)
                        log.info("DHCP: " + value);
                    if (!ObjectHelper.isVoid(value)) {
                        try {
                            // A DHCP value that fails to parse is printed and left out in the same
                            // way.
                            params.put(DHCP, parseDHCP(value));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        line = readLowerCase();
                        if (line == null) {
                            end = true;
                            break;
                        }
                        continue;
                    }

                    // IP
                    value = RegexpUtil.findMatch(line, patterns
                            .get("interface.ipv4"));
                    if (debug)
                        log.info("IP: " + value);
                    if (!ObjectHelper.isVoid(value)) {
                        // An address that fails to parse is not caught here, and the
                        // UnknownHostException, being an IOException, ends the whole parse.
                        params.put(IPV4, parseIPv4Address(value));
                        line = readLowerCase();
                        if (line == null) {
                            end = true;
                            break;
                        }
                        continue;
                    }

                    // mask
                    value = RegexpUtil.findMatch(line, patterns
                            .get("interface.mask"));
                    if (debug)
                        log.info("Mask: " + value);
                    if (!ObjectHelper.isVoid(value)) {
                        params.put(MASK, parseIPv4Address(value));
                        line = readLowerCase();
                        if (line == null) {
                            end = true;
                            break;
                        }
                        continue;
                    }

                    // GATEWAY
                    value = RegexpUtil.findMatch(line, patterns
                            .get("interface.gateway"));
                    if (debug)
                        log.info("gw: " + value);
                    if (!ObjectHelper.isVoid(value)) {
                        params.put(GATEWAY, parseIPv4Address(value));
                        line = readLowerCase();
                        if (line == null) {
                            end = true;
                            break;
                        }
                        continue;
                    }

                    // DNS
                    value = RegexpUtil.findMatch(line, patterns
                            .get("interface.dns"));
                    if (debug)
                        log.info("dns: " + value);
                    if (!ObjectHelper.isVoid(value)) {
                        // parseIPv4Addresses reads the following server lines itself. The line
                        // that ends that list is consumed there, so the read below starts after it
                        // and that line is never matched.
                        params.put(DNS, parseIPv4Addresses(value, br));
                        line = readLowerCase();
                        if (line == null) {
                            end = true;
                            break;
                        }
                        continue;
                    }

                    line = readLowerCase();
                    if (line == null) {
                        end = true;
                        break;
                    }

                }// while inner
            }// while outer
        }

        /**
         * Reads a line and returns it lowercased.
         */
        private String readLowerCase() throws IOException {
            // Lines are trimmed and lower-cased so that the lower-cased patterns match whatever
            // the original case, and null marks end of input.
            String line = br.readLine();
            if (line != null) {
                line = line.trim();
            }
            return line == null ? line : line.toLowerCase();
        }

        /**
         * Works by substring tests, so "Yes" gives true and "No" gives false. Words for yes in
         * several languages are accepted, and any other text means false.
         */
        private boolean parseDHCP(String value) throws Exception {
            value = StringUtil.btrim(value).toLowerCase();
            if (value.indexOf("yes") != -1 || value.indexOf("si") != -1
                    || value.indexOf("ja") != -1 || value.indexOf("oui") != -1
                    || value.indexOf("s\u00ec") != -1 || value.indexOf("sim") != -1
                    || value.indexOf("oui") != -1 || value.indexOf("\u662f") != -1) {
                return true;
            }
            return false;
        }

        /**
         * The first address comes from the labelled line. Later raw lines, not lower-cased, are
         * trimmed and added until a blank line or a line that is not an address, and the list is
         * then returned.
         */
        private List<InetAddress> parseIPv4Addresses(String value,
                BufferedReader br) throws IOException {
            List<InetAddress> list = new ArrayList<InetAddress>();
            list.add(parseIPv4Address(value));
            while (true) {
                String line = br.readLine();
                if (ObjectHelper.isVoid(line)) {
                    return list;
                } else {
                    try {
                        list.add(parseIPv4Address(StringUtil.btrim(line)));
                    } catch (UnknownHostException e) {
                        return list;
                    }
                }
            }
        }

        private InetAddress parseIPv4Address(String value)
                throws UnknownHostException {
            return NetworkUtil.ipv4FromString(value);
        }

        /**
         * Takes the first six hyphen-separated hex groups, so "00-1a-2b-3c-4d-5e" gives six bytes
         * starting 0x00, 0x1a. Longer values are cut to six groups, and shorter ones make
         * nextToken throw, which the caller catches.
         */
        private Object parseMac(String mac) throws Exception {
            byte[] bb = new byte[6];
            StringTokenizer st = new StringTokenizer(StringUtil.btrim(mac), "-");
            for (int i = 0; i < bb.length; i++) {
                bb[i] = HexStringX.getByteFromHexString(st.nextToken());
            }
            return bb;
        }

    }

    @Override
    public boolean applyParameter(String key, Object value) {
        // Every call throws, so no parameter can be applied through this handler.
        throw new RuntimeException("NOT_IMPLEMENTED");
    }

    @Override
    public Iterator<Parameter> getKeys() {
        // No parameter keys are offered, and the result is null, not an empty iterator.
        return null;
    }

}
