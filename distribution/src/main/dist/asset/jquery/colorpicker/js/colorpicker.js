/*
 * $(input).ColorPicker(): lets a text input pick a color. Uses the browser's color input where it has
 * one; the value is kept as #rrggbb in the text input.
 */
(function($) {
	$.fn.ColorPicker = function() {
		return this.each(function() {
			var $input = $(this);
			var picker = document.createElement("input");
			picker.setAttribute("type", "color");
			if (picker.type != "color")
				return;
			$(picker).addClass("colorpicker").val($input.val() || "#000000").insertAfter($input).bind("change", function() {
				$input.val(picker.value).trigger("change");
			});
		});
	};
})(jQuery);
