/*
 * Holds a contact's account profile as mapped from JSON by Jackson. It covers identity and contact
 * fields, and ordering defaults such as PO, release, ship instructions and default ship-to index.
 * It also holds numeric and boolean settings that switch features on or off, and lists of valid
 * statuses, ship vias, branches, buyers, order views and ship-tos. Most members are plain
 * accessors. getDefaultBranch searches the authorized branches, and the nested
 * ProdSortDeserializer turns sort labels into ProductSearch.ProductSortOrder values for the two
 * sort-order setters.
 */
package com.welviro.oetouch.model;

import com.welviro.oetouch.managers.ProductSearch;
import com.welviro.sdk.util.CollectionUtils;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

public class User
{
	public User()
	{
		super();
	}

	private String contactId;

	private String customerId;

	private String customerName;

	private String contactFirstName;

	private String contactLastName;

	private String defaultShipInstructions;

	private Address address;

	private String email;

	private String homeBranch;

	private String phone;

	/**
	 * Held as text, not a boolean, and its value is not checked here.
	 */
	private String poRelRequired;

	private String defaultPO;

	private String defaultRelease;

	private String feedbackEmail;

	/**
	 * Starts at false, so the getter yields false rather than null if the setter is never called.
	 * The same holds for each flag below that is initialized to false, while useBillToAsDfltShipTo
	 * and priceChangeAllowed stay null until set.
	 */
	private Boolean emailAllowed = false;

	private Boolean useBillToAsDfltShipTo;

	/**
	 * Stored as given, with no bounds check against shipTos in this class.
	 */
	private Integer defaultShipToIndex;

	private Boolean priceChangeAllowed;

	private Integer pricingDigits;

	/**
	 * Held as free text; no allowed values are enforced here.
	 */
	private String sellPackRule;

	/**
	 * Filled through ProdSortDeserializer, which turns the JSON label into an enum value and falls
	 * back to Description for any label it does not know.
	 */
	private ProductSearch.ProductSortOrder defaultProductSort;

	/**
	 * Filled with the same label mapping as defaultProductSort.
	 */
	private ProductSearch.ProductSortOrder defaultDrillProductSort;

	private Boolean showPromos = false;
	
	private List<String> validStatuses;
	
	/**
	 * Each ShipVia carries its own canOverrideShipBranch flag, so that permission is read per
	 * entry, not from this class.
	 */
	private List<ShipVia> validShipVias;
	
	private Boolean hideHistory = false;
	
	private Boolean hideARInquiry = false;
	
	private Boolean productNotFoundAllowed = false;
	
	private Boolean editShipToRestricted = false;

	private Boolean disableOrderSubmit = false;
	
	private Boolean hideAccountReview = false;
	
	private Boolean hideOrderStatus = false;
	
	/**
	 * Searched in list order by getDefaultBranch for the entry flagged as default.
	 */
	private List<AuthBranch> authorizedBranches;
	
	/**
	 * Starts at 0 when unset; no unit is applied here and the value is stored as given.
	 */
	private Long sessionTimeout = 0L;
	
	private Boolean creditsAllowed = false;
	
	private Boolean useOrderApproval = false;
	
	public String getContactId()
	{
		return contactId;
	}

	public void setContactId(String contactId)
	{
		this.contactId = contactId;
	}

	public String getCustomerId()
	{
		return customerId;
	}

	public void setCustomerId(String customerId)
	{
		this.customerId = customerId;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public String getContactFirstName()
	{
		return contactFirstName;
	}

	public void setContactFirstName(String contactFirstName)
	{
		this.contactFirstName = contactFirstName;
	}

	public String getContactLastName()
	{
		return contactLastName;
	}

	public void setContactLastName(String contactLastName)
	{
		this.contactLastName = contactLastName;
	}

	public String getDefaultShipInstructions()
	{
		return defaultShipInstructions;
	}

	public void setDefaultShipInstructions(String defaultShipInstructions)
	{
		this.defaultShipInstructions = defaultShipInstructions;
	}

	public Address getAddress()
	{
		return address;
	}

	public void setAddress(Address address)
	{
		this.address = address;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getHomeBranch()
	{
		return homeBranch;
	}

	public void setHomeBranch(String homeBranch)
	{
		this.homeBranch = homeBranch;
	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public String getPoRelRequired()
	{
		return poRelRequired;
	}

	public void setPoRelRequired(String poRelRequired)
	{
		this.poRelRequired = poRelRequired;
	}

	public String getDefaultPO()
	{
		return defaultPO;
	}

	public void setDefaultPO(String defaultPO)
	{
		this.defaultPO = defaultPO;
	}

	public String getDefaultRelease()
	{
		return defaultRelease;
	}

	public void setDefaultRelease(String defaultRelease)
	{
		this.defaultRelease = defaultRelease;
	}

	public String getFeedbackEmail()
	{
		return feedbackEmail;
	}

	public void setFeedbackEmail(String feedbackEmail)
	{
		this.feedbackEmail = feedbackEmail;
	}

	public Boolean getEmailAllowed()
	{
		return emailAllowed;
	}

	public void setEmailAllowed(Boolean emailAllowed)
	{
		this.emailAllowed = emailAllowed;
	}

	public Boolean getUseBillToAsDfltShipTo()
	{
		return useBillToAsDfltShipTo;
	}

	public void setUseBillToAsDfltShipTo(Boolean useBillToAsDfltShipTo)
	{
		this.useBillToAsDfltShipTo = useBillToAsDfltShipTo;
	}

	public Integer getDefaultShipToIndex()
	{
		return defaultShipToIndex;
	}

	public void setDefaultShipToIndex(Integer defaultShipToIndex)
	{
		this.defaultShipToIndex = defaultShipToIndex;
	}

	public Boolean getShowPromos()
	{
		return showPromos;
	}

	public void setShowPromos(Boolean showPromos)
	{
		this.showPromos = showPromos;
	}

	public Integer getPricingDigits()
	{
		return pricingDigits;
	}

	public void setPricingDigits(Integer pricingDigits)
	{
		this.pricingDigits = pricingDigits;
	}

	public Boolean getPriceChangeAllowed()
	{
		return priceChangeAllowed;
	}

	public void setPriceChangeAllowed(Boolean priceChangeAllowed)
	{
		this.priceChangeAllowed = priceChangeAllowed;
	}
	
	public String getSellPackRule()
	{
		return sellPackRule;
	}
	
	public void setSellPackRule(String sellPackRule)
	{
		this.sellPackRule = sellPackRule;
	}
	
	public ProductSearch.ProductSortOrder getDefaultProductSort()
	{
		return defaultProductSort;
	}

	/**
	 * Jackson applies ProdSortDeserializer to this setter's argument, so the JSON value arrives as
	 * a label string such as "Most Popular", not as an enum constant name.
	 */
	@JsonDeserialize(using = ProdSortDeserializer.class)
	public void setDefaultProductSort(ProductSearch.ProductSortOrder productSort)
	{
		this.defaultProductSort = productSort;
	}

	/**
	 * Returns the stored list itself, so a caller's changes to it show in this User; every list
	 * getter here works the same way.
	 */
	public List<Customer> getShipTos()
	{
		return shipTos;
	}

	public void setShipTos(List<Customer> shipTos)
	{
		this.shipTos = shipTos;
	}

	public List<String> getValidStatuses()
	{
		return validStatuses;
	}

	public void setValidStatuses(List<String> validStatuses)
	{
		this.validStatuses = validStatuses;
	}
	
	public List<ShipVia> getValidShipVias()
	{
		return validShipVias;
	}

	public void setValidShipVias(List<ShipVia> validShipVias)
	{
		this.validShipVias = validShipVias;
	}
	
	/**
	 * Declared after its accessors; field order in Java does not affect them.
	 */
	private List<Customer> shipTos;

	public ProductSearch.ProductSortOrder getDefaultDrillProductSort()
	{
		return defaultDrillProductSort;
	}

	/**
	 * Uses the same label mapping as setDefaultProductSort; without this annotation Jackson would
	 * expect an enum constant name instead of a label.
	 */
	@JsonDeserialize(using = ProdSortDeserializer.class)
	public void setDefaultDrillProductSort(ProductSearch.ProductSortOrder defaultDrillProductSort)
	{
		this.defaultDrillProductSort = defaultDrillProductSort;
	}

	public Boolean getHideHistory()
	{
		return hideHistory;
	}

	public void setHideHistory(Boolean hideHistory)
	{
		this.hideHistory = hideHistory;
	}

	public Boolean getHideARInquiry()
	{
		return hideARInquiry;
	}

	public void setHideARInquiry(Boolean hideARInquiry)
	{
		this.hideARInquiry = hideARInquiry;
	}

	public Boolean getProductNotFoundAllowed()
	{
		return productNotFoundAllowed;
	}

	public void setProductNotFoundAllowed(Boolean productNotFoundAllowed)
	{
		this.productNotFoundAllowed = productNotFoundAllowed;
	}

	public Boolean getEditShipToRestricted()
	{
		return editShipToRestricted;
	}
	
	public void setEditShipToRestricted(Boolean editShipToRestricted)
	{
		this.editShipToRestricted = editShipToRestricted;
	}
	
	public Boolean getDisableOrderSubmit()
	{
		return disableOrderSubmit;
	}

	public void setDisableOrderSubmit(Boolean disableOrderSubmit)
	{
		this.disableOrderSubmit = disableOrderSubmit;
	}
	
	public Boolean getHideAccountReview()
	{
		return hideAccountReview;
	}
	
	public void setHideAccountReview(Boolean hideAccountReview)
	{
		this.hideAccountReview = hideAccountReview;
	}
	
	public Boolean getHideOrderStatus()
	{
		return hideOrderStatus;
	}

	public void setHideOrderStatus(Boolean hideOrderStatus)
	{
		this.hideOrderStatus = hideOrderStatus;
	}
	
	public List<AuthBranch> getAuthorizedBranches()
	{
		return authorizedBranches;
	}

	public void setAuthorizedBranches(List<AuthBranch> authorizedBranches)
	{
		this.authorizedBranches = authorizedBranches;
	}
	
	public Long getSessionTimeout()
	{
		return sessionTimeout;
	}
	
	public void setSessionTimeout(Long sessionTimeout)
	{
		this.sessionTimeout = sessionTimeout;
	}
	
	public Boolean getCreditsAllowed()
	{
		return creditsAllowed;
	}

	public void setCreditsAllowed(Boolean creditsAllowed)
	{
		this.creditsAllowed = creditsAllowed;
	}
	
	public Boolean getUseOrderApproval()
	{
		return useOrderApproval;
	}
	
	public void setUseOrderApproval(Boolean useOrderApproval)
	{
		this.useOrderApproval = useOrderApproval;
	}
	
	/**
	 * Returns the first branch whose isDefault is true, so with several flagged branches the
	 * earliest in the list wins. Returns null when the list fails the isNotEmpty guard or no
	 * branch is flagged, and callers must handle that null.
	 */
	public AuthBranch getDefaultBranch()
	{
		if (CollectionUtils.isNotEmpty(authorizedBranches))
		{
			for (AuthBranch b : authorizedBranches)
			{
				if (b.isDefault())
					return b;
				
			}
		}
		
		return null;
	}
	
	private List<AuthorizedBuyer> authorizedBuyers;

	public List<AuthorizedBuyer> getAuthorizedBuyers()
	{
		return authorizedBuyers;
	}

	public void setAuthorizedBuyers(List<AuthorizedBuyer> authorizedBuyers)
	{
		this.authorizedBuyers = authorizedBuyers;
	}
	
	private List<OrderView> orderViews;

	public List<OrderView> getOrderViews()
	{
		return orderViews;
	}

	public void setOrderViews(List<OrderView> orderViews)
	{
		this.orderViews = orderViews;
	}

	/**
	 * Maps sort-order labels read from JSON to ProductSortOrder values. Matching uses equals, so
	 * it is exact and case-sensitive: "description" or a label with a trailing space falls through
	 * to the default.
	 */
	public static class ProdSortDeserializer extends JsonDeserializer<ProductSearch.ProductSortOrder>
	{
		@Override
		public ProductSearch.ProductSortOrder deserialize(JsonParser parser, DeserializationContext context) throws IOException, JsonProcessingException {
			// Description is the fallback. An unknown label, or a JSON null read as a null string,
			// leaves it in place, because equals on a literal is false for null.
			ProductSearch.ProductSortOrder psOrder = ProductSearch.ProductSortOrder.Description;

			// Reads the current token as a String; for "Price Low to High" the chain below picks
			// Price, and for "Price High to Low" it picks PriceDesc.
			String sortValue = parser.readValueAs(String.class);

			if ("Most Popular".equals(sortValue))
				psOrder = ProductSearch.ProductSortOrder.MostPopular;
			else if ("Description".equals(sortValue))
				psOrder = ProductSearch.ProductSortOrder.Description;
			else if ("Description Descending".equals(sortValue))
				psOrder = ProductSearch.ProductSortOrder.DescriptionDesc;
			else if ("Price High to Low".equals(sortValue))
				psOrder = ProductSearch.ProductSortOrder.PriceDesc;
			else if ("Price Low to High".equals(sortValue))
				psOrder = ProductSearch.ProductSortOrder.Price;
			else if ("Availability".equals(sortValue))
				psOrder = ProductSearch.ProductSortOrder.Availability;
			else if ("Brand Name by Description".equals(sortValue))
				psOrder = ProductSearch.ProductSortOrder.Brand;
			else if ("Relevance in Category".equals(sortValue))
				psOrder = ProductSearch.ProductSortOrder.RelevanceInCategory;

			return psOrder;
		}
	}
}
