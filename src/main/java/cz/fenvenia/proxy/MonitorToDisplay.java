/*
 * Builds the proxy's HTML monitoring pages by appending markup to a StringBuilder that the caller
 * supplies. Each page method computes a title, calls writeHeader first and writeFooter last, and
 * calls section writers in between. The order matters because writeHeader opens the body and three
 * nested divs that only writeFooter closes. The section writers read live state at call time:
 * per-host health and byte counters from the AliveChecker singleton, pool membership from
 * AppServerPools, per-backend timings from ProxyMonitor, and open channels from the FenveNiaProxy
 * channel groups. Nothing is cached between calls.
 */
package cz.fenvenia.proxy;

import cz.fenvenia.proxy.monitor.BackendStatistics;
import cz.fenvenia.proxy.monitor.ByteCounterMonitor;
import cz.fenvenia.proxy.monitor.BytesCounter;
import cz.fenvenia.proxy.monitor.ProxyMonitor;
import cz.fenvenia.proxy.netty.ByteCounterHandler;
import cz.winstrom.api.HostAndPort;
import cz.winstrom.net.brotherdiscovery.DisplayTool;
import cz.winstrom.net.brotherdiscovery.FailureState;
import cz.winstrom.net.brotherdiscovery.HostState;
import cz.winstrom.net.server.cloud.AppServerPools;
import cz.winstrom.net.server.cloud.InstanceRegistry;
import cz.winstrom.net.server.services.cloud.AppServerInfo;
import cz.winstrom.net.server.services.cloud.AppServerPoolInfo;
import cz.winstrom.net.server.services.cloud.InstanceInfo;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jboss.netty.channel.Channel;
import org.littleshoot.proxy.NetworkUtils;
import org.littleshoot.proxy.ProxyUtils;

public class MonitorToDisplay {

	/**
	 * Source of pools for writeServers and writeBackendStats. A null pool id there means every
	 * pool from getAll, and any other id means a one-element list from getById.
	 */
	private final AppServerPools appServerPools;
	/**
	 * Supplies per-backend timing statistics. When isEnabled is false, the backend statistics
	 * section is written as nothing and the request duration link is left off the main page.
	 */
	private final ProxyMonitor proxyMonitor;
	/**
	 * Used only by writeStatisticsDetail to find which app server pool an instance belongs to.
	 */
	private final InstanceRegistry instanceRegistry;
    
	public MonitorToDisplay(AppServerPools appServerPools, ProxyMonitor proxyMonitor, InstanceRegistry instanceRegistry) {
		this.appServerPools = appServerPools;
		this.proxyMonitor = proxyMonitor;
		this.instanceRegistry = instanceRegistry;
	}

	/**
	 * Writes the doctype, an inline stylesheet and the opening body and three nested divs
	 * (content-border2, content-border, content). The classes wide and server-ignore that the
	 * section writers use are defined here. The title is inserted into the title element exactly
	 * as given.
	 */
	public void writeHeader(StringBuilder buf, String title) {
        buf.append("<!DOCTYPE html>\r\n");
        buf.append("<html><head><title>"+title+"</title>");
        buf.append("<style>\r\n");
        buf.append("body {\r\n");
        buf.append("        background: #3A8C2A;\r\n");
        buf.append("        font-size:95%;font-family: Calibri, \"Trebuchet MS\", \"Geneva CE\", lucida, sans-serif;padding:0;margin:0;line-height:125%;\r\n");
        buf.append("}\r\n");        
        buf.append("h1,\r\n");
        buf.append("h2,\r\n");
        buf.append("h3,\r\n");
        buf.append("h4,\r\n");
        buf.append("h2 a:link,\r\n");
        buf.append("h3 a:link, \r\n");
        buf.append("h2 a:hover,\r\n");
        buf.append("h3 a:hover,\r\n");
        buf.append("h2 a:visited,\r\n");
        buf.append(".green,\r\n");
        buf.append("h3 a:visited {color:#649f3d;line-height:1.35em}\r\n");
        buf.append("a:link {color:#ff6600}\r\n");
        buf.append("a:hover {color:#ff6600;text-decoration:none}\r\n");
        buf.append("a:visited {color:#d55703}\r\n");
        buf.append(".less {color:gray}\r\n");
        buf.append(".less h1 {color:#7eb35b;padding:10px}\r\n");        
        buf.append(".borders,\r\n");
        buf.append(".borders td,\r\n");
        buf.append(".borders th {border: 1px solid black;border-spacing:0;border-collapse: collapse}\r\n");               
        buf.append("body {\r\n");
        buf.append("background-color: #1f5f13;\r\n");
        buf.append("}\r\n");        
        buf.append(".content-border2 {\r\n");
        buf.append("padding-top: 2em;\r\n");
        buf.append("padding-bottom: 5em;\r\n");
        buf.append("}\r\n");        
        buf.append(".content-border {\r\n");
        buf.append("border: 1px solid #71ab65;\r\n");
        buf.append("margin: 0 auto;\r\n");
        buf.append("width: 800px;\r\n");
        buf.append("}\r\n");        
        buf.append(".content {\r\n");
        buf.append("background:#ffffff;\r\n");
        buf.append("border: 15px solid white;\r\n");
        buf.append("}\r\n");
        buf.append(".error {font-size:20em;}\r\n");
        buf.append(".server-ignore {text-decoration: line-through}\r\n");
        buf.append(".wide {width:100%}\r\n");                
        buf.append("table {border-collapse:collapse;border:1px solid #8ac839;border-width:1px 0 0 1px; background-color: white}\r\n");
        buf.append("table th, table td {text-align:left;border:1px solid #8ac839;border-width:0 1px 1px 0;border-spacing:0;padding:3px 5px}\r\n");
        buf.append("table th {background:#d1edac;padding:5px}\r\n");
        buf.append("table td {color: black}\r\n");
        buf.append("}\r\n");                
        buf.append("</style>\r\n");
        buf.append("</head><body>");
        buf.append("<div class=\"content-border2\">\r\n");
        buf.append("<div class=\"content-border\">\r\n");
        buf.append("<div class=\"content\">\r\n");
    }
    
    /**
     * Closes the three divs opened by writeHeader, then body and html. Each page calls this
     * exactly once, as its last step.
     */
    public void writeFooter(StringBuilder buf) {
        buf.append("</div></div></div>\r\n");    
    	buf.append("</body></html>");
    }
	
    
    /**
     * Writes a table with one row per server in the selected pools. A null appPoolId means all
     * pools. The count in the heading is the size of AliveChecker's state map, so it counts every
     * tracked host, not only the servers listed below it.
     */
    public void writeServers(StringBuilder buf, String appPoolId) {
        buf.append("<h2>Servers #");
        buf.append(AliveChecker.instance().states.size());
        buf.append("</h2>\r\n");
        buf.append("<table class=\"wide\">");
        buf.append("<tr><th>AppPool</th><th>Server</th><th>Status</th><th>System Info</th><th># users</th><th>Last Check</th><th>Last success</th><th>Failure count</th><th>Read/Written</th><th># Connections</th></tr>");
        List<AppServerPoolInfo> pools;
        if (appPoolId == null) {
        	pools = appServerPools.getAll();
        } else {
        	pools = Arrays.asList(appServerPools.getById(appPoolId));
        }
        for (AppServerPoolInfo pool : pools) {
        	AppServerInfo[] servers = pool.getServers();
        	// Holds the version of the last server in this pool that reported one. It is reset for
        	// each pool, so versions are only compared within a pool.
        	String prevVersion = null;
        	// Only the first row of a pool gets the pool header cell, with rowspan set to the
        	// pool's server count. The other rows leave that column to the spanning cell.
        	boolean isFirst = true;
        	for (AppServerInfo server: servers) {
        		HostAndPort hostAndPort = server.getHostAndPort();
        		HostState state = AliveChecker.instance().getState(hostAndPort);
        		buf.append("<tr");
        		// Ignored servers still get a full row, but the server-ignore class strikes the
        		// row through.
        		if (server.getIgnore()) {
        			buf.append(" class=\"server-ignore\"");
        		}
        		buf.append(">");
	        	if (isFirst) {
	        		buf.append("<th rowspan=\"");
	        		buf.append(servers.length);
	        		buf.append("\"><a href=\"/a/");
	        		buf.append(pool.getId());
	        		buf.append("\">");
	        		buf.append(pool.getId());
	        		buf.append("</a></th>");
	        	}
	            buf.append("<th>");
	            buf.append(hostAndPort);
	            if ((server.getName() != null) && !server.getName().isEmpty()) {
	            	buf.append(" (");
	            	buf.append(server.getName());
	            	buf.append(")");
	            }
	            buf.append("</th>");
	            // When AliveChecker has no state for this host, the status, info, users, last
	            // check, last success and failure count cells are not written at all.
	            if (state != null) {
		            buf.append("<td>");
		            FailureState fstate = state.state;
		            // The displayed status becomes VERSION_MISMATCH when this server's version
		            // differs, ignoring case, from the previous reporting server in the pool. For
		            // versions 2.1, 2.1, 2.2, 2.2, only the third server is flagged. Only the
		            // local fstate changes; state.state is left as it was.
		            if ((state.es != null) && (state.es.version != null)) {
		            	if ((prevVersion != null) && (!prevVersion.equalsIgnoreCase(state.es.version))) {
		            		fstate = FailureState.VERSION_MISMATCH;
		            	}
		            	prevVersion = state.es.version;
		            }
		            // Any status other than OK, including a mismatch chosen above, is wrapped in
		            // red.
		            if (!fstate.equals(FailureState.OK)) {
		            	buf.append("<span style=\"color:red\">");
		            }
		            buf.append(fstate);
		            if (!fstate.equals(FailureState.OK)) {
		            	buf.append("</span>");
		            }
		            // Without extended status, two empty cells are written so the System Info and
		            // user-count columns stay aligned.
		            if (state.es != null) {
			            buf.append("</td><td>");
			            buf.append(" <strong>V:</strong>");
			            buf.append(state.es.version);
			            buf.append(" <strong>L:</strong>");
			            buf.append(state.es.systemLoad);
			            buf.append(" <br/><strong>U:</strong>");
			            buf.append(state.es.getUptime());
			            buf.append("<br/>");
			            buf.append(" <strong>M:</strong>");
			            buf.append(state.es.getMemoryUsedAsString());
			            buf.append("/");
			            buf.append(state.es.getMemoryHeapAsString());		            			            
			            buf.append("</td><td>");
			            buf.append(state.es.loggedUser);
		            } else {
			            buf.append("</td><td>");		            	
			            buf.append("</td><td>");			            	
		            }			            
		            buf.append("</td><td>");
		            // Last check is shown as the time elapsed until now, followed by how long that
		            // check request took in milliseconds.
		            buf.append(DisplayTool.formatDifference(state.lastCheck, new Date()));
		            buf.append(" <font style=\"color: grey; size: 5px;\">");
		            buf.append(state.requestTimeInMs);
		            buf.append("&nbsp;ms</font>");
		            buf.append("</td><td>");
		            // lastSuccess is null when the host has never answered successfully, and the
		            // cell is then left empty.
		            if (state.lastSuccess != null) {
		            	buf.append(DisplayTool.formatDifference(state.lastSuccess, new Date()));
		            }
		            buf.append("</td><td>");
		            // A failure count of zero leaves the cell empty rather than showing 0.
		            if (state.failureCount != 0) {
		            	buf.append(state.failureCount);
		            }
		            buf.append("</td>");
	            }
	            // Byte counters are looked up separately from the health state. When there is no
	            // counter, the Read/Written and connection cells are omitted.
	            BytesCounter bc = AliveChecker.instance().getByteCounter(hostAndPort);
	            if (bc != null) {
		            buf.append("<td>");
		            buf.append(DisplayTool.formatBytes(bc.read.get(), true));
		            buf.append("/");
		            buf.append(DisplayTool.formatBytes(bc.written.get(), true));
		            buf.append("</td>");
		            buf.append("<td>");
		            buf.append(bc.connections.get());
		            buf.append("</td>");	            	
	            }
	            buf.append("</tr>\r\n");
	    		isFirst = false;
        	}
        }
        buf.append("</table>");
    }


    /**
     * Writes the stored hourly averages as a grid of six per row, oldest first. The statistics sit
     * in a ring indexed by hours-since-epoch modulo HOURS_STORED. The start hour is chosen so the
     * loop ends on the current hour. For example, if HOURS_STORED were 24 and the current hour
     * number were 400000, the loop would start at 399977, which is slot 17, and wrap around. The
     * labels run from -(HOURS_STORED-1) up to 0.
     */
    public void writeAverages(StringBuilder buf, BackendStatistics bs) {
    	long time = System.currentTimeMillis();
    	long hour = time/(60*60*1000) - BackendStatistics.HOURS_STORED + 1;

    	long[] averages = bs.getHourlyAverages();
    	long[] times = bs.getHourlyTimes();
    	buf.append("<table>");
    	for (int i=0; i<BackendStatistics.HOURS_STORED; ++i) {
    		if (i%6 == 0) {
    			buf.append("<tr>");
    		}
    		int hourSlot = (int) (hour%BackendStatistics.HOURS_STORED);
    		buf.append("<td><b>"+(i-BackendStatistics.HOURS_STORED+1)+":</b></td><td>");
    		// A slot whose recorded time is before the start of the hour preceding the one being
    		// shown still holds data from an earlier pass around the ring, so n-a is printed
    		// instead of its average.
    		if (times[hourSlot] < (hour-1) * (60*60*1000)) {
    			buf.append("n-a");
    		} else {
    			buf.append(averages[hourSlot]);
    		}
    		buf.append("</td>");
    		if (i%6 == 5) {
    			buf.append("</tr>\n");
    		}
    		++hour;
    	}
    	buf.append("</table>\n");
    }

    /**
     * Writes one row per histogram bucket. Bucket i covers requests under 8·2^i ms, and the final
     * bucket is labelled "more". Each row shows that bucket's share of totalCount and the running
     * total. The running total is green below 80 and red from 80 up. For example, a total of 200
     * with buckets 150, 40, 10 gives 75% (green 75), then 20% (red 95), then 5% (red 100).
     */
    public void writeHistogram(StringBuilder buf, long totalCount, long[] histogram) {
    	int index=0;
    	int limit=8;
    	int lastIndex = histogram.length-1;
    	
    	// A zero total is replaced by 1 to avoid division by zero, so every percentage then comes
    	// out as 0.
    	long divisor = totalCount;
    	if (divisor == 0) {
    		divisor = 1;
    	}

    	long append = 0;
    	buf.append("<table>");

    	while (index <= lastIndex) {
    		buf.append("<tr><td><b>");
    		if (index < lastIndex) {
    			buf.append("&lt; ");
    			buf.append(limit);
    		} else {
    			buf.append("more");
    		}
    		buf.append(" ms: </b></td><td>");
    		// Integer division truncates each share, so the running total can finish below 100%.
    		long percent = 100L * histogram[index] / divisor;
    		append += percent;
    		buf.append(percent);
    		buf.append("%</td><td><span style=\"color: ");
    		if (append < 80) {
    			buf.append("green");
    		} else {
    			buf.append("red");
    		}
    		buf.append("\">");
    		buf.append(append);
    		buf.append("%</span></td></tr>\n");
    		++index;
    		// Doubles the bound for the next label: 8, 16, 32 and so on.
    		limit = limit << 1;
    	}

    	buf.append("</table>");

    }


    /**
     * Writes a pool heading row spanning all four columns, then one row per server. Each server
     * row nests the tables from writeAverages and writeHistogram. Statistics are fetched by
     * server.getServer(), and the server's count is passed as the histogram total.
     */
    public void writeBackendStats(StringBuilder buf, String appPoolId) {
    	if (!proxyMonitor.isEnabled()) {
    		return;
    	}
    	buf.append("<h2>Backend statistics</h2>");
    	buf.append("<table>\n");
    	buf.append("<tr><th>Server</th><th>Count</th><th>Averages</th><th>Histogram</th></tr>\n");
        List<AppServerPoolInfo> pools;
        if (appPoolId == null) {
        	pools = appServerPools.getAll();
        } else {
        	pools = Arrays.asList(appServerPools.getById(appPoolId));
        }
        for (AppServerPoolInfo pool : pools) {
        	AppServerInfo[] servers = pool.getServers();
        	buf.append("<tr><th colspan=\"4\">");
        	buf.append(pool.getId());
        	buf.append("</th></tr>");
	        for (AppServerInfo server: servers) {
	        	BackendStatistics bs = proxyMonitor.getBackendStatistics(server.getServer());
	    		buf.append("<tr><td>");
	    		buf.append(bs.getBackendName());
	    		buf.append("</td><td>");
	    		buf.append(bs.getCount());
	    		buf.append("</td><td>");
	    		writeAverages(buf, bs);
	    		buf.append("</td><td>");
	    		writeHistogram(buf, bs.getCount(), bs.getHistogram());
	    		buf.append("</td></tr>\n");
	        }
        }
    	buf.append("</table>\n");
    }

	/**
	 * Groups every incoming channel by the instance ID taken from the ByteCounterMonitor in its
	 * pipeline. A channel with no handler, no monitor or no ID is grouped under "$-unknown-$". The
	 * rows come out in HashMap order, not sorted.
	 */
	public void writeInstances(StringBuilder buf) {
        buf.append("<h2>Incoming Connections</h2>\r\n");
		Set<String> users = new HashSet<String>();
		// Per-instance accumulator: the distinct usernames, backends and domain:port hosts, plus
		// the number of channels.
		class Detail {			
			Set<String> users = new HashSet<String>();
			Set<String> backends = new HashSet<String>();
			Set<String> hosts = new HashSet<String>();
			long count;
		}
		Map<String, Detail> displayedInstances = new HashMap<String, Detail>();

		Iterator<Channel> iter = FenveNiaProxy.CHANNEL_GROUP_ALL.iterator();
		while (iter.hasNext()) {
			Channel ch = iter.next();
			ByteCounterHandler counter = ch.getPipeline().get(ByteCounterHandler.class);
			ByteCounterMonitor monitor = null;
			if (counter != null) {
				monitor = counter.getMonitor();
			}
			String myInstanceId = null;
			if (monitor != null) {
				myInstanceId = monitor.getInstanceId();
			}
			if (myInstanceId == null) {
				myInstanceId = "$-unknown-$";
			}
			Detail detail = null;
			if (displayedInstances.containsKey(myInstanceId)) {
				detail = displayedInstances.get(myInstanceId);
			} else {
				detail = new Detail();
				displayedInstances.put(myInstanceId, detail);
			}
			if (monitor != null) {
				if (monitor.getDomain() != null) {
					detail.hosts.add(monitor.getDomain() + ":" + monitor.getPort());
				}
				if (monitor.getUsername() != null) {
					detail.users.add(monitor.getUsername());
					// The user total counts distinct instance-plus-username pairs. The same
					// username seen under two instances therefore counts twice.
					users.add(myInstanceId + "$" + monitor.getUsername());
				}
				if (monitor.getBackend() != null) {
					detail.backends.add(monitor.getBackend());
				}
			}
			// Every channel is counted, including those without a monitor, so the connection count
			// can be larger than the set sizes suggest.
			detail.count++;
		}

        buf.append("<p><strong>Users #");
        buf.append(users.size());
        buf.append("</strong></p>");
        buf.append("<table class=\"wide\">");
        buf.append("<tr><th>Instance ID</th><th>Connections #</th><th>Users</th><th>Domains</th><th>Backends</th></tr>");        
        Iterator<String> iter2 = displayedInstances.keySet().iterator();
        while (iter2.hasNext()) {
        	String instanceId = iter2.next();
        	Detail detail = displayedInstances.get(instanceId);
            // The instance ID links to the /i/ detail page and is escaped both in the attribute
            // and in the link text.
            buf.append("<tr><td><a href=\"/i/");
            buf.append(escapeHtml(instanceId));
            buf.append("\">");
            buf.append(escapeHtml(instanceId));
            buf.append("</a></td><td>");
        	buf.append(detail.count);
            buf.append("</td><td>");
        	// Sets are printed through their toString, for example "[alice, bob]", and the result
        	// is escaped as a whole.
        	buf.append(escapeHtml(detail.users.toString()));
            buf.append("</td><td>");
        	buf.append(escapeHtml(detail.hosts.toString()));
            buf.append("</td><td>");
        	buf.append(escapeHtml(detail.backends.toString()));
            buf.append("</td></tr>");
        }
		buf.append("</table>");

	}

	/**
	 * Writes one row per incoming channel. A null instanceId lists every channel. Otherwise only
	 * channels whose instance ID matches ignoring case are listed, so "$-unknown-$" selects the
	 * channels that have no ID. Without a monitor, a row has only the ID and remote address cells.
	 */
	public void writeConnection(StringBuilder buf, String instanceId) {
        buf.append("<h2>Incoming Connections</h2>\r\n");
        buf.append("<table class=\"wide\">");
        buf.append("<tr><th>Connection ID</th><th>Remote addr</th><th>Bytes</th><th>Version</th><th>Username@domain:port</th><th>Instance</th><th>Backend</th><th>Last packet</th></tr>");
        Iterator<Channel> iter = FenveNiaProxy.CHANNEL_GROUP_ALL.iterator();
        while (iter.hasNext()) {
            Channel ch = iter.next();
            // The remote address is cast to InetSocketAddress so the host string and port can be
            // printed separately.
            InetSocketAddress addr = (InetSocketAddress) ch.getRemoteAddress();
            ByteCounterHandler counter = ch.getPipeline().get(ByteCounterHandler.class);
            ByteCounterMonitor monitor = null;
            if (counter != null) {
            	monitor = counter.getMonitor();
            }
            String myInstanceId = null;
            if (monitor != null) {
            	myInstanceId = monitor.getInstanceId();
            }
            if (myInstanceId == null) {
            	myInstanceId = "$-unknown-$";
            }
            if ((instanceId != null) && (!myInstanceId.equalsIgnoreCase(instanceId))) {
            	continue;
            }
            buf.append("<tr><td>");
            buf.append(ch.getId());
            buf.append("</td><td>");
            buf.append(addr.getHostString());
            buf.append(":");
            buf.append(addr.getPort());
            buf.append("</td>");
            if (monitor != null) {
            	buf.append("<td>");
            	buf.append(DisplayTool.formatBytes(monitor.getConnRead(), true));
            	buf.append("/");
            	buf.append(DisplayTool.formatBytes(monitor.getConnWritten(), true));
            	buf.append("</td><td>");
            	if (monitor.getVersion() != null) {
            		buf.append(escapeHtml(monitor.getVersion()));
            	}
            	buf.append("</td><td>");
                // The username@domain:port cell is built from whichever parts are present. The
                // client ID, when set, goes on its own small line underneath.
                if (monitor.getUsername() != null) {
                	buf.append(escapeHtml(monitor.getUsername()));
                	buf.append("@");
                }
                if (monitor.getDomain() != null) {
                	buf.append(escapeHtml(monitor.getDomain()));
                	buf.append(":");
                	buf.append(monitor.getPort());
                }
                if (monitor.getClientId() != null) {
                	buf.append("<br/>\n<small><code>");
                	buf.append(escapeHtml(monitor.getClientId()));
                	buf.append("</code></small>");
                }
            	buf.append("</td><td>");
                if (monitor.getInstanceId() != null) {
                	buf.append("<a href=\"/i/");
                	buf.append(escapeHtml(monitor.getInstanceId()));
                	buf.append("\">");
                	buf.append(escapeHtml(monitor.getInstanceId()));
                	buf.append("</a>");
                }
            	buf.append("</td><td>");
                if (monitor.getBackend() != null) {
                	buf.append(escapeHtml(monitor.getBackend()));
                }
            	buf.append("</td><td>");
            	if (monitor.getLastPacket() != null) {
            		buf.append(DisplayTool.formatDifference(monitor.getLastPacket(), new Date()));
            	}
            	buf.append("</td>");
            }
            buf.append("</tr>\r\n");
        }
        buf.append("</table>");
	}

	/**
	 * Writes a table of process-wide figures: proxy version, supported SSL/TLS protocols, Java
	 * version, uptime since STARTUP_TIME, global connection and byte totals from
	 * ByteCounterMonitor, and used versus total heap (total minus free, over total). It also shows
	 * the live channel-group sizes, the summed GC time and the OS load average. A link to
	 * /-monitor/run-gc sits beside the memory figure.
	 */
	public void writeOverview(StringBuilder buf, String title) {
		buf.append("<h1>" + title +"</h1>\r\n");
        buf.append("<table>");
        buf.append("<tr><th>Version:       </th><td>");
        buf.append(FenveNiaProxy.VERSION);
        buf.append("</td></tr>\r\n");
        buf.append("<tr><th>Supported SSL/TLS protocols:</th><td>");
        buf.append(Arrays.toString(ProxyUtils.getSupportedSSLTLSAlgorithms()));
        buf.append("</td></tr>\r\n");
        buf.append("<tr><th>Java version:</th><td>");
        buf.append(getJavaVersion());
        buf.append("</td></tr>\r\n");
        buf.append("<tr><th>Uptime:       </th><td>");
        buf.append(DisplayTool.formatDifference(FenveNiaProxy.STARTUP_TIME, new Date()));
        buf.append("</td></tr>\r\n");
        buf.append("<tr><th>Connections:   </th><td>");
        buf.append(ByteCounterMonitor.getGlobalConnCounter());
        buf.append("</td></tr>\r\n");
        buf.append("<tr><th>Bytes read:    </th><td>");
        buf.append(DisplayTool.formatBytes(ByteCounterMonitor.getGlobalRead(), true));
        buf.append("</td></tr>\r\n");
        buf.append("<tr><th>Bytes written: </th><td>");
        buf.append(DisplayTool.formatBytes(ByteCounterMonitor.getGlobalWritten(), true));
        buf.append("</td></tr>\r\n");
        buf.append("<tr><th>Memory: </th><td>");
        buf.append(DisplayTool.formatBytes(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory(), true));
        buf.append("/");
        buf.append(DisplayTool.formatBytes(Runtime.getRuntime().totalMemory(), true));
        buf.append(" [<a href=\"/-monitor/run-gc\">GC</a>]");        
        buf.append("</td></tr>\r\n");
        buf.append("<tr><th><a href=\"/out/\">Active Outgoing Connections:</a></th><td>");
        buf.append(FenveNiaProxy.CHANNEL_GROUP_OUTGOING.size());
        buf.append("</td></tr>\r\n");
        buf.append("<tr><th>Active Incoming Connections:</th><td>");
        buf.append(FenveNiaProxy.CHANNEL_GROUP_ALL.size());
        buf.append("</td></tr>\r\n");
        buf.append("<tr><th>Time spent in GC:</th><td>");
        long timeSpent = 0;
        // Adds up the cumulative collection time of every registered collector since the JVM
        // started.
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
        	timeSpent += gc.getCollectionTime();
        }
        buf.append(timeSpent);
        buf.append(" ms</td></tr>\r\n");
        buf.append("<tr><th>System load:</th><td>");
        // The platform bean returns a negative value when the load average is not available.
        buf.append(ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
        buf.append("</td></tr>\r\n");
        buf.append("</table>");
        buf.append("<br clear=\"all\">");
	}
	
	
	/**
	 * Full page listing outgoing channels with their local and remote addresses, printed through
	 * toString, followed by the server table for all pools. If building the title throws, buf is
	 * still untouched, because nothing has been appended yet.
	 */
	public void writeOutgoing(StringBuilder buf) throws IOException {
		String title = "Proxy - outgoing connections "+NetworkUtils.getLocalHost().getCanonicalHostName();
        writeHeader(buf, title);
        writeOverview(buf, title);
        buf.append("<h2>").append("Outgoing Connections").append("</h2>\r\n");
        buf.append("<table class=\"wide\">");
        buf.append("<tr><th>Connection ID</th><th>Local address</th><th>Remote address</th></tr>");
        for (Channel ch: FenveNiaProxy.CHANNEL_GROUP_OUTGOING) {
            SocketAddress localAddress = ch.getLocalAddress();
            SocketAddress remoteAddress = ch.getRemoteAddress();
            buf.append("<tr>");
            buf.append("<td>").append(ch.getId()).append("</td>");
            buf.append("<td>").append(localAddress).append("</td>");
            buf.append("<td>").append(remoteAddress).append("</td>");
            buf.append("</tr>");
        }
        buf.append("</table>");
        writeServers(buf, null);
        writeFooter(buf);
	}

    /**
     * Page holding only the backend statistics for all pools. When the monitor is disabled, it
     * shows just the overview.
     */
    public void writeDuration(StringBuilder buf) throws IOException {
		String title = "Proxy - Request duration statistics "+NetworkUtils.getLocalHost().getCanonicalHostName();
        writeHeader(buf, title);
        writeOverview(buf, title);
        writeBackendStats(buf, null);
        writeFooter(buf);
    }
	
	
	/**
	 * Main page. showShort picks the per-instance summary from writeInstances; otherwise
	 * writeConnection lists every connection. The request duration link is offered only when the
	 * monitor is enabled.
	 */
	public void writeStatistics(StringBuilder buf, boolean showShort) throws IOException {
		String title = "Proxy statistics "+NetworkUtils.getLocalHost().getCanonicalHostName();
        writeHeader(buf, title);
        writeOverview(buf, title);
        if (proxyMonitor.isEnabled()) {
        	buf.append("<ul><li><a href=\"/duration/\">Request duration</a></li></ul>");
        }
        buf.append("<ul><li><a href=\"/full/\">Show all</a></li></ul>");
        buf.append("<ul><li><a href=\"/out/\">Show outgoing</a></li></ul>");
        if (showShort) {
        	writeInstances(buf);
        } else {
        	writeConnection(buf, null);
        }
        writeServers(buf, null);
        writeFooter(buf);
    }


	/**
	 * Lists the connections for one instance, then resolves that instance to its pool through the
	 * registry. The pool's backend statistics and servers are added only when the registry knows
	 * the instance and it has a pool.
	 */
	public void writeStatisticsDetail(StringBuilder buf, String instanceId) throws IOException {
		String title = "Proxy statistics "+NetworkUtils.getLocalHost().getCanonicalHostName();
        writeHeader(buf, title);
        writeOverview(buf, title);
        buf.append("<ul><li><a href=\"/\">Back</a></li></ul>");
    
        writeConnection(buf, instanceId);

    	InstanceInfo ii = instanceRegistry.get(instanceId);
    	String appPool = (ii != null) ? ii.getAppServerPool() : null;
    	if (appPool != null) {
            writeBackendStats(buf, appPool);
            writeServers(buf, appPool);
    	}
        
        writeFooter(buf);
    }
	
	/**
	 * Shows backend statistics and servers for one pool. A null appPool produces only the overview
	 * and the back link.
	 */
	public void writeStatisticsDetailForAppPool(StringBuilder buf, String appPool) throws IOException {
		String title = "Proxy statistics "+NetworkUtils.getLocalHost().getCanonicalHostName();
        writeHeader(buf, title);
        writeOverview(buf, title);
        buf.append("<ul><li><a href=\"/\">Back</a></li></ul>");

    	if (appPool != null) {
            writeBackendStats(buf, appPool);
            writeServers(buf, appPool);
    	}
        
        writeFooter(buf);
    }
	
    /**
     * Replaces &, <, >, double quote and single quote with their entities, so values render as
     * text in element content and in quoted attributes. String.valueOf turns null into the text
     * "null". For example, a<b becomes a&lt;b.
     */
    private static String escapeHtml(Object value) {
    	String s = String.valueOf(value);
    	StringBuilder out = new StringBuilder(s.length());
    	for (int i = 0; i < s.length(); i++) {
    		char c = s.charAt(i);
    		switch (c) {
    			case '&': out.append("&amp;"); break;
    			case '<': out.append("&lt;"); break;
    			case '>': out.append("&gt;"); break;
    			case '"': out.append("&quot;"); break;
    			case '\'': out.append("&#39;"); break;
    			default: out.append(c);
    		}
    	}
    	return out.toString();
    }

    /**
     * Joins java.version, java.vendor and java.runtime.version with spaces. Any property that is
     * not set appears as "null".
     */
    private String getJavaVersion() {
    	return System.getProperty("java.version")+" "+
    			System.getProperty("java.vendor")+" "+
    			System.getProperty("java.runtime.version");
    }

}
