package models;

/**
 * Spinner item for mail domains. Built by hand from the "Id" and "DomainName" keys; the domain
 * keeps its leading "@" and is appended to the mail local part. Id -1 is the prompt row.
 */
public class Domain {

    private int id;
    private String domain;

    public Domain(int id, String domain) {
        this.id = id;
        this.domain = domain;
    }

    public int getId() {
        return id;
    }

    public String getDomain() {
        return domain;
    }

}
