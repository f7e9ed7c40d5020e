document.getElementById("title").textContent = "Taxi: site bundle served by the app";
