/*
 * Loads open-API path and client definitions from the config and indexes them for request lookup.
 * Each kind may be given as one JSON array string, as a list of per-item JSON strings, or both.
 * reload calls parseOpenApis, which runs parsePaths and parseClients and swaps in freshly built
 * collections. getPath resolves a method and request path, first by exact key, then by wildcard
 * patterns built from templated URIs. The remaining getters pass config values straight through.
 */
package cn.com.torlario.udp.cloud.gateway.depositories;

import cn.com.torlario.udp.cloud.gateway.config.UcgOpenApiConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.util.AntPathMatcher;

/**
 * 〈API Open 仓库 〉
 */
public class UcgOpenApiDepository extends UcgDepository<UcgOpenApiConfig> {
    /**
     * Keyed by method name, a colon and "/" + prefix + uri; for method GET, prefix "user" and uri
     * "/info/{id}" the key is "GET:/user/info/{id}".
     */
    protected Map<String, UcgOpenApiConfig.Path> paths = new HashMap<>(16);

    protected Map<String, UcgOpenApiConfig.Client> clients = new HashMap<>(16);

    /**
     * Copies of templated paths whose uri has each {name} replaced by *, scanned in order by
     * getPath when the exact key misses.
     */
    private List<UcgOpenApiConfig.Path> antPaths = new ArrayList<>();

    public UcgOpenApiDepository(UcgOpenApiConfig config) {
        super(config);
    }



    @Override
    public synchronized void reload() {
        parseOpenApis();
    }

    private void parseOpenApis() {
        // Built in locals and assigned at the end, so the fields are replaced whole and a caller
        // holding an earlier map or view keeps a complete, unchanged one.
        Map<String, UcgOpenApiConfig.Path> paths = new HashMap<>(16);
        List<UcgOpenApiConfig.Path> antPaths = new ArrayList<>();
        for (UcgOpenApiConfig.Path path : this.parsePaths()) {
            String uri = path.getUri();
            String url = "/" + path.getPrefix() + uri;
            // On a duplicate key the later path wins; string-configured paths come first, so a
            // list entry overrides them.
            paths.put(path.getMethod().name() + ":" + url, path);
            String antUri = uri.replaceAll("\\{\\w+}", "*");
            if (!antUri.equals(uri)) {
                UcgOpenApiConfig.Path antPath = new UcgOpenApiConfig.Path();
                BeanUtils.copyProperties(path, antPath);
                antPath.setUri(antUri);
                antPaths.add(antPath);
            }
        }
        this.paths = paths;
        this.antPaths = antPaths;

        Map<String, UcgOpenApiConfig.Client> clients = new HashMap<>(16);
        for (UcgOpenApiConfig.Client client : this.parseClients()) {
            // Clients are keyed by clientId; a later client with the same id replaces an earlier
            // one.
            clients.put(client.getClientId(), client);
        }
        this.clients = clients;
    }

    private List<UcgOpenApiConfig.Client> parseClients() {
        List<UcgOpenApiConfig.Client> clients = new ArrayList<>();
        // 解析string配置的客户端
        if (ucgConfig.getClientsString() != null && !"".equals(ucgConfig.getClientsString().trim())) {
            UcgOpenApiConfig.Client[] sClients = jsonParse(ucgConfig.getClientsString(), UcgOpenApiConfig.Client[].class);
            // A failed array parse drops every string-configured client, but the per-item list
            // below is still read.
            if (sClients == null) {
                logger.error("[udp-cloud-gateway]: UcgOpenApiConfig.ClientString parse error: {}", ucgConfig.getClientsString());
            } else {
                clients.addAll(Arrays.asList(sClients));
            }
        }

        // 解析列表配置的客户端
        for (String clientStr : ucgConfig.getClients()) {
            UcgOpenApiConfig.Client client = jsonParse(clientStr, UcgOpenApiConfig.Client.class);
            if (client == null) {
                logger.error("[udp-cloud-gateway]: UcgOpenApiConfig.Client parse error: {}", clientStr);
                continue;
            }
            clients.add(client);
        }
        return clients;
    }

    private List<UcgOpenApiConfig.Path> parsePaths() {
        List<UcgOpenApiConfig.Path> paths = new ArrayList<>();
        // 解析string配置的path
        if (ucgConfig.getPathsString() != null && !"".equals(ucgConfig.getPathsString().trim())) {
            UcgOpenApiConfig.Path[] sPaths = jsonParse(ucgConfig.getPathsString(), UcgOpenApiConfig.Path[].class);
            // A failed array parse drops all string-configured paths; the list entries below are
            // still parsed, each bad one logged and skipped.
            if (sPaths == null) {
                logger.error("[udp-cloud-gateway]: UcgOpenApiConfig.PathString parse error: {}", ucgConfig.getPathsString());
            } else {
                paths.addAll(Arrays.asList(sPaths));
            }
        }

        // 解析列表配置的path
        for (String pathStr : ucgConfig.getPaths()) {
            UcgOpenApiConfig.Path path = jsonParse(pathStr, UcgOpenApiConfig.Path.class);
            if (path == null) {
                logger.error("[udp-cloud-gateway]: UcgOpenApiConfig.Path parse error: {}", pathStr);
                continue;
            }
            paths.add(path);
        }
        return paths;
    }

    /**
     * The method must equal the enum name exactly, e.g. "GET", and the path is the full request
     * path including the prefix. Returns null when neither the exact key nor any pattern matches.
     */
    public UcgOpenApiConfig.Path getPath(String method, String path) {
        String key = method + ":" + path;
        UcgOpenApiConfig.Path api = paths.get(key);
        if (api != null) {
            return api;
        }
        AntPathMatcher pathMatcher = new AntPathMatcher();
        // The first pattern whose method is equal and whose "/" + prefix + uri matches wins.
        for (UcgOpenApiConfig.Path antPath : antPaths) {
            if (!method.equals(antPath.getMethod().name())) {
                continue;
            }
            if (pathMatcher.match("/" + antPath.getPrefix() + antPath.getUri(), path)) {
                return antPath;
            }
        }
        return null;
    }

    public Map<String, UcgOpenApiConfig.Path> getPaths() {
        // Unmodifiable view of the map current at call time; a later reload replaces the field,
        // not this map.
        return Collections.unmodifiableMap(paths);
    }

    public List<UcgOpenApiConfig.Path> getAntPaths() {
        return Collections.unmodifiableList(antPaths);
    }

    public Map<String, UcgOpenApiConfig.Client> getClients() {
        return Collections.unmodifiableMap(clients);
    }


    public String getClientIdName() {
        return ucgConfig.getClientIdName();
    }


    public String getClientSecretName() {
        return ucgConfig.getClientSecretName();
    }


    public String getTokenName() {
        return ucgConfig.getTokenName();
    }


    public boolean isKeepClientSecret() {
        return ucgConfig.isKeepClientSecret();
    }


    public long getJwtTimeout() {
        return ucgConfig.getJwtTimeout();
    }


    public long getHttpAuthTimeout() {
        return ucgConfig.getHttpAuthTimeout();
    }


    public URI getHttpAuthUrl() {
        return ucgConfig.getHttpAuthUrl();
    }


    public List<String> getIgnorePaths() {
        return ucgConfig.getIgnorePaths();
    }


    public String getSessionContextClass() {
        return ucgConfig.getSessionContextClass();
    }


    public String getDefaultClientId() {
        return ucgConfig.getDefaultClientId();
    }


    public String getDefaultClientSecret() {
        return ucgConfig.getDefaultClientSecret();
    }
}
