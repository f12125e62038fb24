// Aggregation overview ${container}: a click on a report set's heading folds its section.
$("#${container}").delegate(".aggregation-section > h4", "click", function() {
	$(this).next().toggle();
});
