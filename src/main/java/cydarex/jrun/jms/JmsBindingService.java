package cydarex.jrun.jms;

import cydarex.jrun.ServletService;
import cydarex.jrun.util.RB;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.InitialContext;

/*

Initializes JMS

*/
public class JmsBindingService extends ServletService {

	/**
	 * Keys whose prefix is neither queue nor topic give UNSUPPORTED. The switch in init has no
	 * case for that value, so such keys are ignored.
	 */
	protected static final int QUEUE = 3;
	protected static final int TOPIC = 4;

	protected static final int UNSUPPORTED = 0;

	Hashtable queues = new Hashtable();
	Hashtable topics = new Hashtable();

	/**
	Shutdown the servlet.
	*/
	public void destroy()
	{
		this.queues.clear();
		this.topics.clear();
		super.destroy();
	}

	/**
	Returns the part of the parameter before the first dot, or null if there is no dot.
	*/
	private String getHead(String param)
	{
		int i = param.indexOf(".");
		if (i == -1) return null;
		return param.substring(0, i);
	}

	/**
	Gets info about the servlet.

	@return A string with info about the servlet
	*/
	public String getServletInfo() {
		return RB.getString(this, "JmsBindingService.name");
	}

	/**
	Returns the part of the parameter after the first dot, or null if there is none.
	*/
	private String getTail(String param)
	{
		// A trailing dot yields null rather than an empty string, so "orders." has no tail.
		int i = param.indexOf(".");
		if (i == -1) return null;
		if (i == param.length()-1) return null;
		return param.substring(i+1);
	}

	/**
	Returns QUEUE or TOPIC depending on the parameter's prefix, otherwise UNSUPPORTED.
	*/
	private int getType(String param) {

		String head = getHead(param);

		// For a key without a dot, head is null and equalsIgnoreCase(null) is false, so the key
		// falls through to UNSUPPORTED. The prefix match ignores case, so "Queue.x.y" counts as a
		// queue.
		if ("queue".equalsIgnoreCase(head)) return this.QUEUE;
		if ("topic".equalsIgnoreCase(head)) return this.TOPIC;

		return this.UNSUPPORTED;
	}

	/**
	Initialize the servlet.
	*/
	public void init()
		throws Exception
	{
		super.init();

		QueueConnectionFactory qcf = null;
 		QueueConnection qCon = null;
 		QueueSession qSession = null;
		TopicConnectionFactory tcf = null;
 		TopicConnection tCon = null;
 		TopicSession tSession = null;

		InitialContext x = null;

		try
		{
			// This context is used only to fetch the two connection factories. If anything in this
			// block fails, init returns with nothing bound.
			Hashtable env = new Properties();
			env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "cydarex.ejipt.ContextFactory");
			env.put(javax.naming.Context.PROVIDER_URL, "ejipt://" + System.getProperty("ejipt.classServer.host") + ":" + System.getProperty("ejipt.classServer.port"));

			x = new InitialContext(env);

			// queues
			qcf = (QueueConnectionFactory)x.lookup("javax.jms.QueueConnectionFactory");
			qCon = qcf.createQueueConnection();
			// The sessions serve only to create the destination objects bound below, and they are
			// closed at the end of init.
			qSession = qCon.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);

			// topics
			tcf = (TopicConnectionFactory)x.lookup("javax.jms.TopicConnectionFactory");
			tCon = tcf.createTopicConnection();
			tSession = tCon.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);

		} catch (Exception e) {
			// no JMS present
			return;

		} finally {
			try {
				x.close();
			} catch (Exception e) {
				// do nothing
			}
			x = null;
		}

		try
		{
			// This writes into the live system properties, so the factory setting stays in effect
			// for later contexts in this JVM.
			Hashtable env = System.getProperties();
			env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "cydarex.jrun.ContextFactory");
			x = new InitialContext(env);
		} catch (Exception e) {
			// no JNDI present
			return;
		}

		// get queue and topic keys (names)
		for (Enumeration e = this.getInitParameterNames(); e.hasMoreElements(); )
		{
			String key = (String)e.nextElement();
			String head = null;
			String sub = null;

			// The "class" parameter is not a queue or topic entry and is skipped.
			if ("class".equals(key)) continue;

			switch (getType(key))
			{
				case QUEUE:
					// Example: "queue.orders.size" gives head "orders" and sub "size".
					// "queue.orders." registers "orders" with no attribute. "queue.orders" gives a
					// null head, and the key is ignored.
					head = getHead(getTail(key));
					sub = getTail(getTail(key));

					if (head == null) break;
					if (!this.queues.containsKey(head)) this.queues.put(head, new Hashtable());

					Hashtable h = (Hashtable)this.queues.get(head);

					if (sub != null) h.put(sub, this.getInitParameter(key));
					break;
				case TOPIC:
					head = getHead(getTail(key));
					sub = getTail(getTail(key));

					if (head == null) break;
					if (!this.topics.containsKey(head)) this.topics.put(head, new Hashtable());

					h = (Hashtable)this.topics.get(head);

					if (sub != null) h.put(sub, this.getInitParameter(key));
					break;
			}
		}

		// bind queue connection factory
		try
		{
			x.bind("java:comp/env/jms/QueueConnectionFactory", qcf);
			this.getLogger().logInfo(RB.getString(this, "JmsBindingService.info.bindok", "java:comp/env/jms/QueueConnectionFactory"));

		} catch (Exception e) {
			this.getLogger().logWarning(RB.getString(this, "JmsBindingService.warning.bindexception", e.getMessage()));
		}

		// bind topic connection factory
		try
		{
			x.bind("java:comp/env/jms/TopicConnectionFactory", tcf);
			this.getLogger().logInfo(RB.getString(this, "JmsBindingService.info.bindok", "java:comp/env/jms/TopicConnectionFactory"));

		} catch (Exception e) {
			this.getLogger().logWarning(RB.getString(this, "JmsBindingService.warning.bindexception", e.getMessage()));
		}

		// bind queues
		for (Enumeration e = this.queues.keys();  e.hasMoreElements(); )
		{
			String key = (String)e.nextElement();
			try
			{
				String jndiName = "java:comp/env/jms/" + key;
				// Each name is bound at java:comp/env/jms/<name>. A failure is logged and the
				// remaining names are still tried.
				x.bind(jndiName, qSession.createQueue(key));
				this.getLogger().logInfo(RB.getString(this, "JmsBindingService.info.bindok", jndiName));

			} catch (Exception f) {

				this.getLogger().logWarning(RB.getString(this, "JmsBindingService.warning.bindexception", f.getMessage()));
			}
		}

		// bind topics
		for (Enumeration e = this.topics.keys();  e.hasMoreElements(); )
		{
			String key = (String)e.nextElement();
			try
			{
				String jndiName = "java:comp/env/jms/" + key;
				x.bind(jndiName, tSession.createTopic(key));
				this.getLogger().logInfo(RB.getString(this, "JmsBindingService.info.bindok", jndiName));

			} catch (Exception f) {

				this.getLogger().logWarning(RB.getString(this, "JmsBindingService.warning.bindexception", f.getMessage()));
			}
		}

		// Closing waits until every destination is bound, because the sessions create them.
		try {
			qSession.close();
		} catch (Exception e) {
			// do nothing
		}

		try {
			qCon.close();
		} catch (Exception e) {
			// do nothing
		}

		try {
			tSession.close();
		} catch (Exception e) {
			// do nothing
		}

		try {
			tCon.close();
		} catch (Exception e) {
			// do nothing
		}

		try {
			x.close();
		} catch (Exception e) {
			// do nothing
		}
	}
}
