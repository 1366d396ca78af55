package zalmeno.validator;

import java.util.Date;

/**
 * The date at which a chain is validated.
 */
public class ValidationDate {
    private final Date date;

    public ValidationDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }
}
