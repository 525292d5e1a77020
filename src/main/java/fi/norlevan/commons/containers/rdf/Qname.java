package fi.norlevan.commons.containers.rdf;

// A qualified name such as MX.36355; equal by value
public class Qname {

	private final String qname;

	public Qname(String qname) {
		this.qname = qname;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Qname && qname.equals(((Qname) obj).qname);
	}

	@Override
	public int hashCode() {
		// Hashes the same text that equals compares, so Qnames work as map keys.
		return qname.hashCode();
	}

	@Override
	public String toString() {
		return qname;
	}

}
