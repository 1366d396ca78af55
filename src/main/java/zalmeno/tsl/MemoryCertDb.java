/*
 * Keeps trusted services and the two ATR lists in plain in-memory lists and implements the
 * database hooks over them. Every service lookup is a linear scan through selectServiceItems with
 * a different predicate: service identifier digest, subject common name, or certificate equality.
 * importService refuses a second item with the same certificate and service type, so a certificate
 * appears at most once per type. ATR lookups ignore case, and the list getters return new lists,
 * so changing them leaves the stored lists as they are.
 */
package zalmeno.tsl;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.http.arubautils.NetworkConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Database of the certificates kept in memory, in plain lists.
 */
public class MemoryCertDb extends CertDb {
    private final List<ServiceDbItem> services = new ArrayList<>();
    private final List<AtrDbItem> atrWhiteList = new ArrayList<>();
    private final List<AtrDbItem> atrBlackList = new ArrayList<>();

    public MemoryCertDb(NetworkConfig networkConfig) {
        super(networkConfig);
    }

    private List<ServiceDbItem> selectServiceItems(Predicate<ServiceDbItem> filter) {
        List<ServiceDbItem> items = new ArrayList<>();
        for (ServiceDbItem item : services) {
            if (filter.test(item))
                items.add(item);
        }
        return items;
    }

    @Override
    protected List<ServiceDbItem> getServiceItems(String serviceDigitalIdentityDigests) {
        // The identifier is recomputed from each stored certificate on every call, with null as
        // the second argument, and compared with the given digest.
        return selectServiceItems(item -> serviceDigitalIdentityDigests.equals(calculateServiceIdFromSubject(item.getCert(), null)));
    }

    @Override
    public void importService(ServiceDbItem serviceItem) throws CapiException {
        // Only certificate and service type decide a duplicate; a different status, start time or
        // signature flag does not make the item new, while the same certificate under another type
        // is accepted.
        for (ServiceDbItem item : queryServiceItems(serviceItem.getCert())) {
            if (item.getServiceType() == serviceItem.getServiceType())
                throw new CapiException("Service already imported");
        }
        services.add(serviceItem);
    }

    @Override
    public int getServiceCount() {
        return services.size();
    }

    @Override
    public List<ServiceDbItem> queryServiceItems(CertDbItemFilter filter) {
        return selectServiceItems(item -> {
            try {
                // Objects.equals lets a null filter name match certificates whose common name is
                // also null; a certificate whose name cannot be read is skipped instead of failing
                // the whole query.
                return Objects.equals(filter.commonName, item.getCert().getSubjectCommonName());
            } catch (CapiException e) {
                return false;
            }
        });
    }

    @Override
    public List<ServiceDbItem> queryServiceItems(Certificate crt) {
        return selectServiceItems(item -> item.getCert().equals(crt));
    }

    @Override
    public void removeServiceItem(Certificate crt) throws CapiException {
        // removeAll drops every item of the certificate, whatever its type, and returns false only
        // when none was stored.
        if (!services.removeAll(queryServiceItems(crt)))
            throw new CapiException("Certificate not found");
    }

    /**
     * addAtr relies on this case-insensitive match to keep at most one entry per ATR.
     */
    private static AtrDbItem findAtr(List<AtrDbItem> atrList, String atr) {
        for (AtrDbItem item : atrList) {
            if (item.getAtr().equalsIgnoreCase(atr))
                return item;
        }
        return null;
    }

    private static void addAtr(List<AtrDbItem> atrList, String atr) throws CapiException {
        if (findAtr(atrList, atr) != null)
            throw new CapiException("ATR already listed: " + atr);
        atrList.add(new AtrDbItem(atr));
    }

    private static void removeAtr(List<AtrDbItem> atrList, String atr) throws CapiException {
        // For an absent ATR findAtr gives null, and remove(null) returns false because every
        // stored entry is a non-null AtrDbItem, so the exception follows.
        if (!atrList.remove(findAtr(atrList, atr)))
            throw new CapiException("ATR not listed: " + atr);
    }

    /**
     * Unlike addAtr, this checks no duplicates, so the same ATR given twice keeps two entries.
     */
    private static void replaceAtr(List<AtrDbItem> atrList, List<String> atrs) {
        atrList.clear();
        for (String atr : atrs)
            atrList.add(new AtrDbItem(atr));
    }

    @Override
    public List<AtrDbItem> getAtrWhiteList() {
        return new ArrayList<>(atrWhiteList);
    }

    @Override
    public List<AtrDbItem> getAtrBlackList() {
        return new ArrayList<>(atrBlackList);
    }

    @Override
    public boolean isAtrInWhitelist(String atr) {
        return findAtr(atrWhiteList, atr) != null;
    }

    @Override
    public boolean isAtrInBlacklist(String atr) {
        return findAtr(atrBlackList, atr) != null;
    }

    @Override
    public AtrDbItem getWhiteListAtrItem(String atr) {
        return findAtr(atrWhiteList, atr);
    }

    @Override
    public AtrDbItem getBlackListAtrItem(String atr) {
        return findAtr(atrBlackList, atr);
    }

    @Override
    public void addAtrToWhiteList(String atr) throws CapiException {
        addAtr(atrWhiteList, atr);
    }

    @Override
    public void addAtrToBlackList(String atr) throws CapiException {
        addAtr(atrBlackList, atr);
    }

    @Override
    public void removeAtrWhitelist(String atr) throws CapiException {
        removeAtr(atrWhiteList, atr);
    }

    @Override
    public void removeAtrBlacklist(String atr) throws CapiException {
        removeAtr(atrBlackList, atr);
    }

    @Override
    public void replaceAtrWhitelist(List<String> atrs) {
        replaceAtr(atrWhiteList, atrs);
    }

    @Override
    public void replaceAtrBlacklist(List<String> atrs) {
        replaceAtr(atrBlackList, atrs);
    }

    @Override
    public void close() {
        // Only the inherited flag is set and the stored lists stay; the tests expect a chain
        // lookup afterwards to throw CapiError.
        close = true;
    }
}
