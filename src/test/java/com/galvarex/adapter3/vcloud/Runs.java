package com.galvarex.adapter3.vcloud;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.galvarex.alive.common.adapter3.CollectResult;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.Relationships;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.adapter3.config.ResourceConfig;
import com.galvarex.alive.host.HostRunner;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

/** Starts the example runs as the host runner does, with changes, and reads what the adapter handed back. */
final class Runs {

    static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * This is resolved against the working directory once, and the relative conf/ and work/ paths
     * assume the same directory.
     */
    static final Path EXAMPLES = Paths.get("examples").toAbsolutePath();

    private Runs() {
    }

    static HostRunner start(String runFile, Map<String, String> identifiers) throws Exception {
        return start(runFile, identifiers, inventory -> { });
    }

    /** The example run file with identifiers (or credential fields, key "credential:NAME") and the inventory changed. */
    static HostRunner start(String runFile, Map<String, String> changes, Consumer<ObjectNode> inventoryChange) throws Exception {
        return start(runFile, changes, inventoryChange, registry -> { });
    }

    /** As above, with the host registry changed too. */
    static HostRunner start(String runFile, Map<String, String> changes, Consumer<ObjectNode> inventoryChange,
            Consumer<ObjectNode> registryChange) throws Exception {
        // The run file is read fresh on each call, so changes apply only to this copy and the
        // example files stay unchanged.
        ObjectNode run = (ObjectNode) MAPPER.readTree(EXAMPLES.resolve(runFile).toFile());
        ObjectNode instance = (ObjectNode) run.get("adapterInstance");
        changes.forEach((key, value) -> {
            // The prefix "credential:" routes a change to the credentials; any other key is an
            // identifier. A key that exists is overwritten, a new one is added.
            if (key.startsWith("credential:")) {
                ((ObjectNode) instance.get("credentials")).put(key.substring("credential:".length()), value);
            } else {
                ((ObjectNode) instance.get("identifiers")).put(key, value);
            }
        });
        // The inventory path is resolved under examples; the changed copy goes to a temp file, and
        // the run points at that file.
        ObjectNode inventory = (ObjectNode) MAPPER.readTree(EXAMPLES.resolve(run.path("vcdServer").path("inventory").asText()).toFile());
        inventoryChange.accept(inventory);
        Path inventoryFile = Files.createTempFile("inventory", ".json");
        MAPPER.writeValue(inventoryFile.toFile(), inventory);
        ((ObjectNode) run.get("vcdServer")).put("inventory", inventoryFile.toString());
        ObjectNode registry = (ObjectNode) MAPPER.readTree(EXAMPLES.resolve(run.path("hostRegistry").asText()).toFile());
        registryChange.accept(registry);
        // The registry is embedded in the run as an object instead of a path.
        run.set("hostRegistry", registry);
        Path file = Files.createTempFile("run", ".json");
        MAPPER.writeValue(file.toFile(), run);
        // Saved relationships of this instance id are removed, so each start begins without them.
        // With no id, asInt gives 0, so the file is allParents_0.txt.
        Files.deleteIfExists(Paths.get("work", "allParents_" + instance.path("id").asInt() + ".txt"));
        return new HostRunner(file);
    }

    /** An adapter home with the shipped conf/ and some vcloud.properties changed; the adapter reads it from now on. */
    static void home(Map<String, String> properties) throws Exception {
        Path home = Files.createTempDirectory("adapter-home");
        Files.createDirectories(home.resolve("conf"));
        // describe.xml and plugin.properties are copied unchanged; only vcloud.properties is
        // rewritten.
        for (String file : new String[] {"describe.xml", "plugin.properties"}) {
            Files.copy(Paths.get("conf", file), home.resolve("conf").resolve(file));
        }
        Properties vcloud = new Properties();
        try (FileInputStream in = new FileInputStream("conf/vcloud.properties")) {
            vcloud.load(in);
        }
        // Given keys override the shipped values and the rest stay; store writes them without the
        // shipped file's comments or order.
        vcloud.putAll(properties);
        try (FileOutputStream out = new FileOutputStream(home.resolve("conf").resolve("vcloud.properties").toFile())) {
            vcloud.store(out, null);
        }
        // The adapter reads this property; per PropertiesFileTest, it keeps the first properties
        // file it loads.
        System.setProperty("vcloud.adapter.home", home.toString());
    }

    static void defaultHome() {
        System.clearProperty("vcloud.adapter.home");
    }

    /** Describe, configure and the two collect cycles of a host; the adapter is stopped after them. */
    static CollectResult[] collectTwice(HostRunner runner) {
        return collect(runner, 2);
    }

    /**
     * Describe, configure and collect cycles of a host; the adapter is stopped after them. A cycle hands on the
     * metadata that the cycle before began to fetch in the background; each cycle here starts once that is fetched.
     */
    static CollectResult[] collect(HostRunner runner, int cycles) {
        VCloudAdapter adapter = runner.getAdapter();
        // Describe comes before configure, in the order the host uses.
        adapter.hostDescribe();
        adapter.hostConfigure(runner.getConfig());
        CollectResult[] results = new CollectResult[cycles];
        // The first cycle is called with two empty lists; later cycles use the no-argument form.
        results[0] = adapter.hostCollect(new ArrayList<>(), new ArrayList<>());
        for (int cycle = 1; cycle < cycles; cycle++) {
            // This polls every 10 ms (10,000,000 ns) until the background metadata fetch ends.
            // There is no time limit: the wait lasts as long as the fetch.
            while (adapter.getAsyncMetricProcessor().isCollecting()) {
                LockSupport.parkNanos(10_000_000);
            }
            results[cycle] = adapter.hostCollect();
        }
        // The results are returned from an adapter already stopped, while the runner is still
        // open.
        adapter.onStopCollection();
        return results;
    }

    /** Names of the resources of a kind that got metrics or properties. */
    static Set<String> names(CollectResult result, String kind) {
        // The TreeSet sorts the names, and resources of one kind with the same name count once.
        Set<String> names = new TreeSet<>();
        for (ResourceConfig resource : result.getResourceData().keySet()) {
            if (resource.getResourceKey().getResourceKind().equals(kind)) {
                names.add(resource.getResourceName());
            }
        }
        return names;
    }

    /** Metric and property values of a named resource: key -> number or string. */
    static Map<String, Object> data(CollectResult result, String name) {
        Map<String, Object> values = new HashMap<>();
        // Resources that share the name merge into one map, and a later one overwrites equal keys
        // in HashMap order. A string value is kept in place of the number.
        result.getResourceData().forEach((resource, list) -> {
            if (resource.getResourceName().equals(name)) {
                for (MetricData data : list) {
                    values.put(data.getMetricKey().toString(), data.getStringValue() != null ? data.getStringValue() : data.getValue());
                }
            }
        });
        return values;
    }

    /** Children of a named parent in a cycle's relationships ("kind:name"), and whether they were set (replaced). */
    static Set<String> children(CollectResult result, String parent, boolean[] replaced) {
        // Children of every matching item are merged; replaced keeps the flag of the last match
        // and is untouched when the parent has no items.
        Set<String> children = new TreeSet<>();
        for (Relationships relationships : result.getRelationships()) {
            for (Relationships.RelationshipItem item : relationships.getRelationshipItems()) {
                if (parent.equals(item.getParent().getResourceName())) {
                    replaced[0] = item.isReplace();
                    for (ResourceKey child : item.getChildren()) {
                        children.add(child.getResourceKind() + ":" + child.getResourceName());
                    }
                }
            }
        }
        return children;
    }
}
